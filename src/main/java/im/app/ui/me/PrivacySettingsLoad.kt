/*
 * Fetches the user's settings over HTTP and copies the phone and ID lookup flags into the given
 * states. A failure is logged and shown as a toast, and both states keep their old values.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.data.network.UserSettingsDto
import java.util.concurrent.CancellationException

internal suspend fun loadPrivacySettings(
    account: AccountSession,
    personal: MutableState<Boolean>,
    byPhone: MutableState<Boolean>,
    byImId: MutableState<Boolean>,
) {
    // When personal is false, no request is made and both flags stay as they are.
    if (!personal.value) return
    try {
        val settings = account.userApi.http.get("/users/me/settings", UserSettingsDto.serializer(), emptyMap())
        byPhone.value = settings.findByPhone
        byImId.value = settings.findByImId
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled load is never reported as a network failure.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "Privacy", "settings failed: ${e.message}", null)
        Toasts.show("网络不可用，请稍后再试")
    }
}
