/*
 * Asks the server for an exit reason after a kick and keeps the default text on any failure other
 * than cancellation.
 */
package im.app.meeting

import im.core.protocol.ServerMeeting
import im.core.presentation.MeetingRules

import java.util.concurrent.CancellationException

/** 被踢后拉一次会议：优先用服务端原因，然后结束会话。[my] 为触发时的 epoch。 */
internal suspend fun MeetingManager.exitAfterKick(ui: MeetingManager.Ui, my: Int) {
    var reason = "你已离开会议"
    try {
        MeetingRules.exitReason(api.get(ui.meetingId) as ServerMeeting, selfId, deviceId)?.let { reason = it }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {}
    // Exits only if the epoch is unchanged.
    if (my == epoch) exit(reason)
}
