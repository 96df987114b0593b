/*
 * Launches a switch action in a scope, maps any failure to a toast text via switchError and resets
 * the caller's busy flag however the block ends.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.app.AppGraph
import im.core.model.ApiException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Runs the block, shows a toast on failure and always clears the busy flag
fun busyRun(scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>, block: suspend () -> Unit) {
    // Cancellation is rethrown without a toast so the coroutine ends quietly; the finally clears
    // busy even then.
    scope.launch { try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { Toasts.show(switchError(e)) } finally { busy.value = false } }
}

/** 切换身份或账号失败的提示：通话、会议中或上限的原因照说，其余按错误码。 */
fun switchError(e: Exception): String = when (e) {
    is AppGraph.SwitchBlockedException -> e.message ?: "通话或会议中不能切换"
    is AppGraph.AccountSwitchException -> e.message ?: "暂时不能切换，请稍后再试"
    is ApiException -> "切换没有成功，请稍后再试（${e.code}）"
    is IOException -> "网络不可用，请稍后再试"
    else -> "切换没有成功，请稍后再试"
}
