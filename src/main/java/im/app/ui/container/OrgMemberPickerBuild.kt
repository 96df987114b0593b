/*
 * Turns the current organization snapshot into an OrgPick inside a produceState producer. The
 * snapshot's departments and department users, together with the known users, build an OrgIndex,
 * which is then wrapped with the tenant and the root department.
 */
package im.app.ui.container

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import im.core.jsapi.OrgMemberChoice
import im.core.model.User
import im.core.presentation.OrgIndex
import im.core.presentation.OrgPick

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the picker model on the default dispatcher once the organization snapshot is available;
 * leaves the value untouched while there is no snapshot.
 */
internal suspend fun ProduceStateScope<OrgPick?>.buildOrgPick(
    snapshot: State<OrgSnapshot?>, users: State<Map<Long, User>>,
    selfTenant: Long, options: OrgMemberChoice.Options
) {
    val (depts, deptUsers) = snapshot.value ?: return
    // The index is built on Dispatchers.Default, and value is assigned only after that work
    // returns.
    value = withContext(Dispatchers.Default) {
        OrgPick(OrgIndex(depts, users.value.values, deptUsers), deptUsers, selfTenant, options.rootDeptId)
    }
}
