/*
 * Stores member as the selected value when invoked; both classId branches do the same assignment,
 * so classId never changes the result.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.core.model.GroupMember

class GroupScreensKtLambda16(
    private val member: GroupMember,
    private val selected: MutableState<GroupMember?>,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> selected.value = member
            else -> selected.value = member
        }
    }
}
