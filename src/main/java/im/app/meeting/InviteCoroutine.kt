/*
 * Sends an invite for the meeting, then applies the returned meeting and shows a summary toast,
 * unless the epoch moved on.
 */
package im.app.meeting

import im.core.protocol.MeetingInviteResp
import im.app.ui.components.Toasts
import im.core.presentation.CardUi
import java.util.concurrent.CancellationException

internal suspend fun inviteCoroutine(
    manager: MeetingManager,
    ui: MeetingManager.Ui,
    userIds: List<Long>,
    my: Int,
) {
    try {
        val l = manager.nextMark()
        val resp = manager.api.invite(ui.meetingId, userIds) as MeetingInviteResp
        // A changed epoch means the response is stale, so it is dropped; the mark taken before the
        // request goes with the applied meeting.
        if (my != manager.epoch) return
        resp.meeting?.let { manager.apply(it, l) }
        CardUi.inviteSummary(resp.items)?.let { Toasts.show(it) }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is never reported as an error.
        throw e
    } catch (e: Exception) {
        if (my == manager.epoch) manager.onOpError(e)
    }
}
