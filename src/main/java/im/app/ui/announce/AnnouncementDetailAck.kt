/*
 * Wraps a single acknowledgement call for the click handler in AnnouncementsLambda14 that launches
 * it.
 */
package im.app.ui.announce

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.Announcement
import java.util.concurrent.CancellationException

/** Acks the announcement, shows a toast on failure and clears the acking flag either way. */
suspend fun ackWithToast(ack: suspend (Long) -> Unit, announcement: Announcement, acking: MutableState<Boolean>) {
    try {
        ack(announcement.announcementId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toasts.show("网络不可用，请稍后再试")
    } finally {
        // Resetting acking lets AnnouncementsLambda14 accept the next tap.
        acking.value = false
    }
}
