/*
 * Decides how the shared position deferred gets filled, then waits for it. If a permission is
 * already held, a child coroutine measures the location. Otherwise only the permission dialog is
 * launched, and this function stays suspended until something else completes position.
 */
package im.app.ui.group

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import im.app.ui.components.Toasts
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 进入页面就尝试定位：有定位权限直接测，没权限弹系统权限框；
 * 最终拿不到位置就提示「无法获取你的位置」并退出。
 */
internal suspend fun CoroutineScope.locatePosition(
    context: Context,
    permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    position: CompletableDeferred<Pair<Double, Double>?>,
    onBack: () -> Unit
) {
    val permissions = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    // Using any means fine or coarse access alone is enough to measure directly.
    val granted = permissions.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
    if (granted) {
        // 有定位权限：进入页面就测当前位置
        launch { position.complete(context.locateGcj02()) }
    } else {
        // 没定位权限：弹系统权限框
        permission.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ))
    }
    // Either path resumes here, and a non-null location simply returns with nothing more to do.
    val location = position.await()
    if (location == null) {
        // 拿不到位置（没权限或定位失败）：提示并退出
        Toasts.show("无法获取你的位置")
        onBack()
    }
}
