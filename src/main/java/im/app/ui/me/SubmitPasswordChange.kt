/*
 * Submits the typed SMS code and the new password. On success it shows a toast and calls `onBack`,
 * and on failure it writes a message to `error`. `busy` is cleared either way.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.ProfileRules
import im.data.network.AuthApi
import java.util.concurrent.CancellationException

suspend fun submitPasswordChange(
    auth: AuthApi,
    onBack: () -> Unit,
    code: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        auth.changePasswordBySms(code.value, password.value)
        Toasts.show("密码已修改，其他设备需要重新登录")
        // Reached only when `changePasswordBySms` returns without throwing.
        onBack()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation bypasses the error message.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "ChangePassword", "change password failed", e)
        error.value =
            if (e is ApiException) {
                ProfileRules.passwordChangeError(e.code, e.retryAfterSeconds)
            } else {
                "网络不可用，密码没有修改"
            }
    } finally {
        // Runs even on cancellation, so the submit control never stays locked.
        busy.value = false
    }
}
