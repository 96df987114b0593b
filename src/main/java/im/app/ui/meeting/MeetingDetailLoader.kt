/*
 * Fetches one meeting by id into shared state. Failures are reported through the failed flag or by
 * going back, and are not rethrown.
 */
package im.app.ui.meeting

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.presentation.CardUi
import im.core.protocol.ServerMeeting
import java.util.concurrent.CancellationException

/**
 * Loads the meeting into [meeting]. Error code 13000 shows its text and goes
 * back; any other error sets [failed].
 */
class MeetingDetailLoader(
    private val account: AccountSession,
    private val meetingId: Long,
    private val onBack: () -> Unit,
    private val failed: MutableState<Boolean>,
    private val meeting: MutableState<ServerMeeting?>,
) {
    suspend fun run() {
        // Cleared first so a retry hides the earlier error while the new request runs. On failure,
        // meeting keeps its previous value.
        failed.value = false
        try {
            meeting.value = account.meetingApi.get(meetingId) as ServerMeeting
        } catch (e: CancellationException) {
            // Rethrown so cancellation still stops the coroutine and is not counted as a load
            // failure.
            throw e
        } catch (e: Exception) {
            // Errors that are not ApiException give a null code and take the failed branch.
            val code = (e as? ApiException)?.code
            if (code == 13000) {
                Toasts.show(CardUi.text(code))
                onBack()
            } else {
                failed.value = true
            }
        }
    }
}
