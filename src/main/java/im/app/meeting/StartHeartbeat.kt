/*
 * Polls the server every 10 s until the calling scope is cancelled, and passes each reply to
 * manager.apply. The `my` versus manager.epoch check stops a loop from an older epoch from
 * applying data or leaving the meeting.
 */
package im.app.meeting

import im.core.protocol.ServerMeeting
import im.core.model.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

/** While the scope is active, fetch the meeting every 10 s and apply it for the current epoch.
 * Leaves the meeting on 13000; other failures skip the tick. */
internal suspend fun CoroutineScope.startHeartbeat(my: Int, meetingId: Long, manager: MeetingManager) {
    while (isActive) {
        // The delay comes first, so the first fetch happens 10 s after the loop starts.
        delay(10000L)
        try {
            // The mark is taken before the request is sent, not after the reply arrives.
            val mark = manager.nextMark()
            val meeting = manager.api.heartbeat(meetingId) as ServerMeeting
            if (my == manager.epoch) manager.apply(meeting, mark)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // Only code 13000 in the current epoch ends the meeting. Every other failure just
            // skips this tick.
            if (my == manager.epoch && e.code == 13000) {
                manager.exit("你已离开会议")
            }
            // else: skip this tick and keep beating.
        } catch (e: Exception) {
            // skip this tick and keep beating.
        }
    }
}
