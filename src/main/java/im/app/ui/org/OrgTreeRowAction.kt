/*
 * Runs one of two org-screen click actions chosen by classId: toggling a department row's
 * expansion, or handing a join invite to an admin runner with expandedIds. The untyped row, index
 * and expanded fields are cast differently in each branch, so a caller must supply the types that
 * branch expects.
 */
package im.app.ui.org

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.orgadmin.AdminRunner
import im.app.ui.orgadmin.Loadable
import im.app.ui.orgadmin.resendJoinInvite
import im.core.model.Department
import im.core.model.OrgJoinInvite
import im.core.presentation.OrgIndex
import im.core.presentation.OrgTree.DeptRow

class OrgTreeRowAction(
    private val classId: Int,
    private val expandedIds: MutableState<LongArray>,
    private val row: Any?,
    private val index: Any?,
    private val expanded: Any?,
) : () -> Unit {

    public override fun invoke(): Unit {
        when (classId) {
            0 -> {
                val row = row as DeptRow
                // Rows without content ignore the click and keep the expansion state as it is.
                if (!row.hasContent) return
                val dept: Department = row.dept
                val index = index as OrgIndex
                val expanded = expanded as Set<Long>
                // Example: with expanded {2, 5, 7} and subtree(5) giving {5, 7}, clicking 5 leaves
                // {2}, clicking 9 gives {2, 5, 7, 9}, and an expanded -1 removes only itself.
                val id = dept.deptId
                // Collapsing a department also collapses its whole subtree
                expandedIds.value = (if (expanded.contains(id)) expanded - (if (id == -1L) setOf(-1L) else index.subtree(id)) else expanded + id).toLongArray()
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val invites = expandedIds as MutableState<Loadable<List<OrgJoinInvite>>>
                (row as AdminRunner).run { resendJoinInvite(invites, index as AccountSession, expanded as OrgJoinInvite) }
            }
        }
    }

}
