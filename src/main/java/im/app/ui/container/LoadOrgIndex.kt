/*
 * Loads the organisation index. Departments are sorted by their sort value, then name, then id,
 * and each one's members come from a separate query. The finished index is published to orgState
 * in a single assignment.
 */
package im.app.ui.container

import androidx.compose.runtime.MutableState
import im.app.AccountSession

/**
 * 加载组织架构索引。
 */
suspend fun loadOrgIndex(account: AccountSession, orgState: MutableState<OrgIndex>) {
    val deps = account.db.org.departments().sortedWith(compareBy({ it.sort }, { it.name }, { it.deptId }))
    val depMap = deps.associateBy { it.deptId }
    val memberMap = deps.associate { it.deptId to account.db.org.members(it.deptId) }
    orgState.value = OrgIndex(depMap, memberMap)
}
