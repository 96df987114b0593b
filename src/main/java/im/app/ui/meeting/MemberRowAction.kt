/*
 * Click handler for a waiting-member row: hosts store the member in actionFor, everyone else opens
 * it via openUser, with no self check.
 */
package im.app.ui.meeting

import androidx.compose.runtime.MutableState
import im.core.protocol.MeetingMember

internal class MemberRowAction(
    private val host: Boolean,
    private val member: MeetingMember,
    private val openUser: (Long?) -> Unit,
    private val actionFor: MutableState<MeetingMember?>,
) : Function0<Unit> {

    override fun invoke() {
        if (host) actionFor.value = member else openUser(member.userId)
    }
}
