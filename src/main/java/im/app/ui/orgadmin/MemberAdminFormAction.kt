/*
 * A no-argument callback that applies one id to form state. With classId 0 it sets that id as the
 * MemberForm's mainDeptId; with any other value it drops the id from a list of ids.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.MutableState

import im.core.presentation.MemberForm

internal class MemberAdminFormAction(
    private val classId: Int,
    private val id: Long,
    private val state: MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                val formState = state as MutableState<MemberForm>
                formState.value = formState.value.copy(mainDeptId = id)
            }
            else -> {
                val listState = state as MutableState<List<Long>>
                // List minus removes only the first occurrence of id, so an absent id leaves an
                // equal list.
                listState.value = listState.value - id
            }
        }
    }
}
