/*
 * Requests an SMS code for a password change and records the result in Compose states. On success
 * or on a pending-code error it stamps `sentAt` and stores the retry delay for the countdown. Any
 * other failure only sets a message in `error`. `busy` is always cleared.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi
import im.core.presentation.ProfileRules
import im.data.network.AuthApi
import java.util.concurrent.CancellationException

suspend fun sendPasswordCode(
    auth: AuthApi,
    phone: String,
    sent: MutableState<Boolean>,
    sentAt: MutableLongState,
    retryAfter: MutableState<Int>,
    code: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val seconds = auth.sendPasswordCode()
        sent.value = true
        sentAt.longValue = System.currentTimeMillis()
        // This is the delay in seconds returned by the server, and the countdown is measured from
        // `sentAt`.
        retryAfter.value = seconds
        // Clears any earlier input so a stale code is not submitted with the new one.
        code.value = ""
        Toasts.show("验证码已发送至 ${CardUi.maskedPhone(phone)}")
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed send.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "ChangePassword", "send password code failed", e)
        // Error 2008 with a retry delay: a code is still pending, so keep the countdown running
        if (e is ApiException &&
            e.code ==
            2008 &&
            e.retryAfterSeconds > 0
        ) {
            sent.value = true
            sentAt.longValue = System.currentTimeMillis()
            retryAfter.value = e.retryAfterSeconds
        }
        // Only an `ApiException` gets a rule-based message, and every other exception reads as a
        // network failure.
        error.value =
            if (e is ApiException) {
                ProfileRules.passwordChangeError(e.code, e.retryAfterSeconds)
            } else {
                "网络不可用，验证码没有发出"
            }
    } finally {
        busy.value = false
    }
}
