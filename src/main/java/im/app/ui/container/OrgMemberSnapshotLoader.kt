/*
 * Loads departments and memberships into a snapshot state.
 */
package im.app.ui.container

import androidx.compose.runtime.MutableState
import im.app.AccountSession

/** 加载组织快照（部门 + 成员）。 */
internal suspend fun loadOrgSnapshot(
    session: AccountSession,
    snapshot: MutableState<OrgSnapshot?>,
) {
    val org = session.db.org
    // One assignment replaces the pair, so readers see both lists together.
    snapshot.value = org.departments() to org.memberships()
}
