/*
 * Runs one toggle save and reconciles the shown value afterward. The caller bumps requests[0] to
 * obtain token and increments requests[1] beforehand, since this always decrements it.
 */
package im.app.ui.components

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// 执行这次保存并收尾。requests[0] 是最新一次点击的序号，requests[1] 是进行中的请求数。
//   保存函数、存储值和 onError 都从 State 里取最新值，而不是捕获旧值。
//   本次仍是最新点击且保存失败：显示态回滚到存储值，并调用 onError。
//   被取消或已被更晚的点击取代：只在没有进行中请求时把显示态对齐到存储值，不调用 onError。
//   取消异常在收尾后重新抛出。
internal suspend fun CoroutineScope.saveAndSettle(
    on: Boolean,
    requests: IntArray,
    token: Int,
    latestSave: MutableState<suspend (on: Boolean) -> Unit>,
    latestStored: MutableState<Boolean>,
    shown: MutableState<Boolean>,
    latestOnError: MutableState<() -> Unit>,
) {
    var ok = false

    // Held so the counter and shown value settle before cancellation propagates.
    var cancelled: CancellationException? = null
    try {
        latestSave.value(on)
        ok = true
    } catch (e: CancellationException) {
        cancelled = e
    } catch (e: Exception) {
    } finally {
        // In finally so every outcome, cancellation included, releases its in-flight slot.
        requests[1]--
    }

    if (cancelled != null) {
        if (requests[1] == 0) shown.value = latestStored.value
    } else if (token == requests[0]) {
        if (!ok) {
            shown.value = latestStored.value
            latestOnError.value()
        }
    } else if (requests[1] == 0) shown.value = latestStored.value

    if (cancelled != null) throw cancelled
}
