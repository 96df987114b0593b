/*
 * Merges a loaded history page after rechecking the stored row, and provides two org-admin helpers
 * that call the department API, update Compose state and show a toast.
 */
package im.core.sync

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.app.ui.orgadmin.Loadable
import im.core.model.Conversation
import im.core.model.OrgDeptPatch
import im.core.presentation.OrgIndex
import im.core.protocol.ServerMessage

internal suspend fun createDeptStale(
    session: AccountSession,
    name: String,
    cid: Long,
    index: OrgIndex,
    expanded: Set<Long>,
    state: MutableState<LongArray>,
) {
    val api = session.orgAdmin.api
    api.createDept(cid, name)
    // Only for a nonzero cid: its path ids are added to the expanded set.
    if (cid != 0L) state.value = (expanded + index.pathIds(cid)).toLongArray()
    Toasts.show("已新建部门")
}

private suspend fun updateDeptStale(
    session: AccountSession,
    cid: Long,
    patch: OrgDeptPatch,
    message: String,
    state: MutableState<Loadable<*>>,
) {
    val api = session.orgAdmin.api
    // The state changes only after the API call returns, so a thrown error leaves it as it was.
    state.value = Loadable.Ready(api.updateDept(cid, patch))
    Toasts.show(message)
}
