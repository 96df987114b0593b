/*
 * Asks the server to free our share seat, and failures are only logged.
 */
package im.app.meeting

import im.core.model.ImLog
import kotlinx.coroutines.CancellationException

/** Releases our share seat on the server and applies the returned meeting if the epoch is still current. */
suspend fun MeetingManager.releaseSeat(ui: MeetingManager.Ui, my: Int) {
    try {
        // The mark is taken before the request, and the result is applied only if epoch still
        // equals my.
        val mark = nextMark()
        val fresh = api.share(ui.meetingId, false)
        if (my == epoch) apply(fresh, mark)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "MeetingManager", "release share seat failed", e)
    }
}
