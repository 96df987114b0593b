/*
 * Requests a verification code for the entered phone number and records, in caller-owned Compose
 * states, which number it went to, when, and how long to wait before resending. Any failure
 * becomes a message in error, and busy is always set back to false at the end, so the caller is
 * expected to set it true before calling.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi
import im.core.presentation.ProfileRules
import java.util.concurrent.CancellationException

internal suspend fun sendPhoneChangeCode(
    account: AccountSession,
    phone: MutableState<String>,
    sentTo: MutableState<String>,
    sentAt: MutableLongState,
    retryAfter: MutableState<Int>,
    code: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val seconds = account.userApi.sendPhoneChangeCode(phone.value)
        sentTo.value = phone.value
        sentAt.longValue = System.currentTimeMillis()
        retryAfter.value = seconds
        // Clears any code typed for an earlier send so it cannot be submitted against the new one.
        code.value = ""
        Toasts.show("验证码已发送至 ${CardUi.maskedPhone(phone.value)}")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "MyProfile", "send phone change code failed", e)
        // An ApiException with code 2008 and a positive retryAfterSeconds still arms the countdown
        // as if a code had been sent, so the resend timer follows the server's wait.
        if (e is ApiException && e.code == 2008 && e.retryAfterSeconds > 0) {
            sentTo.value = phone.value
            sentAt.longValue = System.currentTimeMillis()
            retryAfter.value = e.retryAfterSeconds
        }
        error.value = if (e is ApiException) {
            ProfileRules.phoneChangeError(e.code, e.retryAfterSeconds)
        } else {
            "网络不可用，验证码没有发出"
        }
    } finally {
        busy.value = false
    }
}
