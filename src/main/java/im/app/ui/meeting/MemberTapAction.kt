/*
 * Click handler for a joined-member row: tapping your own row does nothing; otherwise hosts store
 * the member in actionFor and others open it via openUser.
 */
package im.app.ui.meeting

import androidx.compose.runtime.MutableState
import im.app.meeting.MeetingManager.Ui
import im.core.protocol.MeetingMember

internal class MemberTapAction(
    private val member: MeetingMember,
    private val ui: Ui,
    private val host: Boolean,
    private val openUser: (Long?) -> Unit,
    private val actionFor: MutableState<MeetingMember?>,
) : Function0<Unit> {

    override fun invoke() {
        if (member.userId != ui.selfId) {
            if (host) actionFor.value = member else openUser(member.userId)
        }
    }
}
