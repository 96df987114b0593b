/*
 * Runs one of three member actions, chosen by classId. Each branch builds the same action type
 * over session, groupId and member; only its last argument differs. The action then goes, together
 * with the busy and error states, to CloseableKt.`GroupMembersScreen$run$120$default`.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.GroupMember
import kotlin.io.CloseableKt

class GroupScreensKtLambda13(
    private val session: AccountSession,
    private val groupId: Long,
    private val member: GroupMember,
    private val busy: MutableState<Any?>,
    private val error: MutableState<Any?>,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                // classId 0 passes 1 as the action's last argument.
                val action = `GroupScreensKt$GroupMembersScreen$7$act$1$1$2`(session, groupId, member, null, 1)
                CloseableKt.`GroupMembersScreen$run$120$default`(session, groupId, busy, error, action)
            }
            1 -> {
                val action = `GroupScreensKt$GroupMembersScreen$7$act$1$1$2`(session, groupId, member, null, 2)
                CloseableKt.`GroupMembersScreen$run$120$default`(session, groupId, busy, error, action)
            }
            else -> {
                // Any classId other than 0 or 1 ends up here, so classId 5, for example, behaves
                // like 2 and passes 3.
                val action = `GroupScreensKt$GroupMembersScreen$7$act$1$1$2`(session, groupId, member, null, 3)
                CloseableKt.`GroupMembersScreen$run$120$default`(session, groupId, busy, error, action)
            }
        }
    }
}
