/*
 * Resends an SMS code and maps the result onto the shared Compose states. On success, it restarts
 * the countdown through onResent and clears the typed code. A Failed outcome shows its message,
 * and a thrown error gets a normalized login message. Whatever happens, sendingState is reset
 * last.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState

import im.app.AppGraph
import im.core.model.ApiException
import im.core.presentation.LoginMode
import im.core.presentation.SmsSendOutcome

import java.util.concurrent.CancellationException

/** 验证码步骤点「重新发送」；失败走 loginFailure 归一，限流要锁住重发。 */
internal suspend fun sendSmsCode(
    sendCode: suspend (String) -> SmsSendOutcome,
    phone: String,
    onResent: (Long, Int) -> Unit,
    codeState: MutableState<String>,
    errorState: MutableState<String?>,
    graph: AppGraph,
    sendingState: MutableState<Boolean>,
) {
    try {
        when (val outcome = sendCode(phone)) {
            is SmsSendOutcome.Sent -> {
                // onResent receives the send time in epoch milliseconds and the server's
                // retryAfter, so the countdown starts from now.
                onResent(System.currentTimeMillis(), outcome.retryAfter)
                codeState.value = ""
            }
            SmsSendOutcome.Cancelled -> Unit
            is SmsSendOutcome.Failed -> errorState.value = outcome.message
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine is never reported as a send error.
        throw e
    } catch (e: Exception) {
        errorState.value = loginFailure(graph, e, LoginMode.SMS)
        // 发送被服务端限流时跟随退避：即使这不是 Sent 路径，
        // 也要把用户锁在倒计时里，只凭 retryAfterSeconds。
        (e as? ApiException)?.takeIf { retry -> retry.retryAfterSeconds > 0 }?.let {
            onResent(System.currentTimeMillis(), it.retryAfterSeconds)
        }
    } finally {
        // This runs on every path, including cancellation, so the sending flag is always cleared.
        sendingState.value = false
    }
}
