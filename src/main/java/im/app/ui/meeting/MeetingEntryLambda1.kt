/*
 * Zero-argument callbacks that close a Compose dialog flag and then open a system settings screen
 * for this app's package. Each wraps startActivity in runCatching, so a missing settings screen
 * never crashes the caller, and some fall back to a toast.
 */
package im.app.ui.meeting

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import im.app.ui.components.Toasts

/** 关掉提示并打开本应用的系统详情页 */
internal class AppDetailsSettingsAction(
    private val showDialog: MutableState<Boolean>,
    private val context: Context
) : () -> Unit {
    override operator fun invoke() {
        showDialog.value = false
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen; any failure is
        // swallowed silently, with no toast.
        runCatching { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}

/** 关掉提示并跳系统"显示在其他应用上层"（通话页） */
internal class CallOverlayPermissionAction(
    private val showDialog: MutableState<Boolean>,
    private val context: Context
) : () -> Unit {
    override operator fun invoke() {
        showDialog.value = false
        // No NEW_TASK flag is added here; if startActivity throws, the toast asks the user to
        // grant the permission in system settings by hand.
        runCatching { context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))) }.onFailure { Toasts.show("请在系统设置里允许示例通显示在其他应用上层") }
    }
}

/** 关掉提示并跳系统"显示在其他应用上层"（会议页） */
internal class MeetingOverlayPermissionAction(
    private val showDialog: MutableState<Boolean>,
    private val context: Context
) : () -> Unit {
    override operator fun invoke() {
        showDialog.value = false
        runCatching { context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))) }.onFailure { Toasts.show("请在系统设置里允许示例通显示在其他应用上层") }
    }
}

/** 跳系统电池优化设置 */
internal class BatteryOptimizationAction(
    private val context: Context,
    columnScope: ColumnScope,
    private val ignoringOptimizations: MutableState<Boolean>
) : () -> Unit {
    /**
     * When already exempt (ignoringOptimizations true) this opens the general optimization list;
     * otherwise it asks directly for this package. If that launch fails, it retries the general
     * list, and only if that also fails does it show a toast.
     */
    override operator fun invoke() {
        // 未豁免时直接弹系统授权框，打不开再退回电池优化列表
        val direct = if (ignoringOptimizations.value) Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        else Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        runCatching { context.startActivity(direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure {
                runCatching { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { Toasts.show("打不开系统设置") }
            }
    }
}
