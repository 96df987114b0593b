/*
 * Coalesces values offered within a 120 ms window and emits only the latest one, or emits it at
 * once on flush.
 */
package im.core.sync.assistant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class TurnRenderThrottle<T : Any>(
    private val scope: CoroutineScope,
    private val emit: (T) -> Unit,
) {
    private var pending: T? = null
    private var job: Job? = null

    fun offer(value: T) {
        pending = value
        if (job != null) return
        // 合并 120ms 内的更新后再输出最新值
        job = scope.launch {
            delay(120L)
            // job is cleared before flushing, so an offer made during emit starts a new window.
            job = null
            flush()
        }
    }

    fun flush() {
        val value = pending ?: return
        pending = null
        emit(value)
    }
}
