/*
 * Submits the phone change through VerifyFlow, which runs the PUT block and hands it a verify id
 * that may be null. On success it applies the returned user to the profile, shows a toast and
 * navigates back. On failure it writes an error message instead.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.VerifyOp
import im.core.presentation.ProfileRules
import im.core.presentation.VerifyAborted
import im.core.presentation.VerifyFlow
import java.util.concurrent.CancellationException

internal suspend fun submitPhoneChange(
    verify: VerifyFlow,
    account: AccountSession,
    onBack: () -> Unit,
    phone: MutableState<String>,
    code: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val updated = verify.run(VerifyOp.PhoneChange(phone.value)) {
            putPhoneChange(account, phone, code, it)
        }
        // The returned user is applied locally before refreshLater is requested.
        MyProfile.applySelf(account, updated)
        MyProfile.refreshLater(account)
        Toasts.show("手机号已更换，下次请用新号码登录")
        onBack()
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of falling into the Exception branch below
        // and showing an error.
        throw e
    } catch (e: VerifyAborted) {
        // Verification was aborted: no error is shown.
    } catch (e: Exception) {
        ImLog.sink.log('W', TAG, "change phone failed", e)
        error.value = if (e is ApiException) {
            ProfileRules.phoneChangeError(e.code, e.retryAfterSeconds)
        } else {
            "网络不可用，手机号没有更换"
        }
    } finally {
        // Runs on every exit path, including an aborted verification and cancellation.
        busy.value = false
    }
}

private const val TAG = "MyProfile"
