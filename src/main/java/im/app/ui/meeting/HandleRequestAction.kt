/*
 * Click handler bound to one request row that forwards accept or reject for the member's userId to
 * the meeting manager.
 */
package im.app.ui.meeting

import im.app.meeting.MeetingManager
import im.core.protocol.MeetingMember

internal class HandleRequestAction(
    private val meetings: MeetingManager,
    private val member: MeetingMember,
    private val accept: Boolean,
) : Function0<Unit> {

    override fun invoke() {
        meetings.handleRequest(member.userId, accept)
    }
}
