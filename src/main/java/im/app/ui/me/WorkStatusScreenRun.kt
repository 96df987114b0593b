/*
 * Runs one suspend work-status request and turns its result into profile updates or an error
 * toast. busy is reset to false in every outcome, including cancellation.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.data.network.UserDto
import java.util.concurrent.CancellationException

// 跑动作 + 错误回退：成功 → applySelf + refreshLater + toast + onBack；失败只吐友好 toast
internal suspend fun runWorkStatus(
    session: AccountSession,
    call: suspend () -> UserDto,
    done: String,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
) {
    try {
        val dto = call()
        MyProfile.applySelf(session, dto)
        MyProfile.refreshLater(session)
        Toasts.show(done)
        onBack()
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so a cancelled coroutine ends quietly without showing an error
        // toast.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "MyProfile", "work status failed", e)
        // For example, ApiException code 1004 gives the rate-limit message, code 500 gives the
        // generic message ending in (500), and any other exception gives the network message.
        val msg = when (e) {
            is ApiException -> when (e.code) {
                1000 -> "状态设置失败，请检查后重试"
                1004 -> "操作太频繁，请稍后再试"
                else -> "操作失败，请稍后再试（${e.code}）"
            }
            else -> "网络不可用，请稍后再试"
        }
        Toasts.show(msg)
    } finally {
        busy.value = false
    }
}
