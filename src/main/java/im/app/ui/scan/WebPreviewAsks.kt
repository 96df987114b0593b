/*
 * Coordinates permission requests from web pages. Each request is first checked against remembered
 * per-origin decisions. Otherwise it waits in a FIFO queue and is shown one at a time through the
 * observable current field. A grant then raises a system prompt through systemAsk, and the outcome
 * is remembered before the next request is shown. busy and current together keep only one request
 * in flight.
 */
package im.app.ui.scan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import androidx.core.content.ContextCompat
import im.app.ui.container.PermissionAsk
import im.core.jsapi.WebPreviewPermissions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * H5 权限系统授权协调器：内存授权表、FIFO 排队、逐项系统权限补齐。
 */
internal class WebPreviewAsks(
    private val context: Context,
    private val scope: CoroutineScope,
    private val hint: (String) -> Unit,
) {
    private val memory: WebPreviewPermissions = WebPreviewPermissions()
    internal val queue = ArrayDeque<PreviewAsk>()
    /**
     * Non-null while a decision dialog is pending; next promotes a queued request only while this
     * is null.
     */
    var current by mutableStateOf<PreviewAsk?>(null)
    var systemAsk by mutableStateOf<PermissionAsk?>(null)
    /**
     * True while a coroutine awaits system permissions, so next leaves the queue untouched until
     * that request is answered.
     */
    private var busy = false

    /** H5 触发的权限请求入队，必要时立刻展示。 */
    fun request(ask: PreviewAsk) {
        // A remembered decision answers at once and never enters the queue.
        memory.decide(ask.origin, ask.kinds)?.let { ask.respond(it); return }
        queue.addLast(ask)
        next()
    }

    /** 用户在决策弹窗做出选择。 */
    fun answer(granted: Boolean) {
        val ask = current ?: return
        current = null
        if (!granted) {
            memory.record(ask.origin, ask.kinds, false)
            ask.respond(false)
            next()
            return
        }
        // Set before launching so that requests arriving during the system prompt only queue.
        busy = true
        scope.launch {
            // 协程被取消时按拒绝处理
            val ok = try {
                ensureSystem(ask.kinds)
            } catch (e: CancellationException) {
                false
            }
            // The system outcome is what gets remembered, so a system refusal also counts as a
            // denial for that origin.
            memory.record(ask.origin, ask.kinds, ok)
            ask.respond(ok)
            busy = false
            next()
        }
    }

    /** 补齐所有系统权限，系统拒绝时给出设置引导提示。 */
    private suspend fun ensureSystem(kinds: Set<WebPreviewPermissions.Kind>): Boolean {
        // Only missing kinds are prompted; for {CAMERA, MICROPHONE} with camera already granted,
        // only RECORD_AUDIO is requested.
        val missing = kinds.filterNot(::has)
        if (missing.isEmpty()) return true
        val permissions = missing.flatMap(::systemPermissions)
        val ask = PermissionAsk(permissions)
        systemAsk = ask
        ask.result.await()
        // Re-queried after the prompt so the result reflects what the user allowed; only the first
        // denied kind gets a hint.
        val denied = kinds.filterNot(::has)
        denied.firstOrNull()?.let { kind ->
            hint(
                when (kind) {
                    WebPreviewPermissions.Kind.LOCATION -> "没有定位权限，可以在系统设置里开启"
                    WebPreviewPermissions.Kind.CAMERA -> "没有相机权限，可以在系统设置里开启"
                    WebPreviewPermissions.Kind.MICROPHONE -> "没有麦克风权限，可以在系统设置里开启"
                }
            )
        }
        return denied.isEmpty()
    }

    /** 系统当前是否已授权该意图；定位只需任一权限，其余需全部授权。 */
    fun has(kind: WebPreviewPermissions.Kind): Boolean =
        systemPermissions(kind).let { permissions ->
            if (kind == WebPreviewPermissions.Kind.LOCATION) {
                // Either fine or coarse location counts as granted.
                permissions.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
            } else {
                permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
            }
        }

    /** 拉起队列中下一个未被记忆覆盖的请求。 */
    fun next() {
        // Requests whose origin was decided while they waited are answered from memory and
        // skipped.
        while (!busy && current == null && queue.isNotEmpty()) {
            val ask = queue.removeFirst()
            val decided = memory.decide(ask.origin, ask.kinds)
            if (decided != null) {
                ask.respond(decided)
                continue
            }
            current = ask
            return
        }
    }

    private companion object {
        fun systemPermissions(kind: WebPreviewPermissions.Kind): List<String> = when (kind) {
            WebPreviewPermissions.Kind.LOCATION -> listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
            WebPreviewPermissions.Kind.CAMERA -> listOf(Manifest.permission.CAMERA)
            WebPreviewPermissions.Kind.MICROPHONE -> listOf(Manifest.permission.RECORD_AUDIO)
        }
    }
}
