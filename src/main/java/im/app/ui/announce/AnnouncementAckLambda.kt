/*
 * Runs the acknowledgement call for one announcement and turns any ordinary failure into a toast.
 */
package im.app.ui.announce

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.Announcement
import java.util.concurrent.CancellationException

class AnnouncementAckLambda(
    private val ack: suspend (Long) -> Unit,
    private val announcement: Announcement,
    private val busy: MutableState<Boolean>,
) {
    suspend fun acknowledge() {
        try {
            ack(announcement.announcementId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than toasted, and the finally block still clears
            // busy.
            throw e
        } catch (e: Exception) {
            Toasts.show("网络不可用，请稍后再试")
        } finally {
            busy.value = false
        }
    }
}
