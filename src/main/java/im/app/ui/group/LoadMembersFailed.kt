/*
 * Overwrites the flag after every load, whatever its earlier value.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.sync.GroupResult

/** Loads the group's members and records whether the load failed. */
suspend fun loadMembersFailed(
    session: AccountSession,
    groupId: Long,
    membersFailed: MutableState<Boolean>,
) {
    // Any result other than GroupResult.Failed writes false, so a successful retry clears an
    // earlier failure.
    membersFailed.value =
        session.client.groups.loadMembers(groupId, 0L) is GroupResult.Failed
}
