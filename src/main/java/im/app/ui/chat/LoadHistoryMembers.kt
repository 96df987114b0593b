/*
 * Loads a group's members with a 600000 ms limit and sets failed to true unless the result is a
 * success.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.sync.GroupResult

suspend fun loadHistoryMembers(gid: Long, failed: MutableState<Boolean>, session: AccountSession) {
    // Ids of zero or below return early and leave failed unchanged.
    if (gid <= 0L) {
        return
    }
    val deadline = runCatching {
        session.client.groups.loadMembers(gid, 600_000L)
    }
    // A thrown exception also counts as a failure.
    failed.value = deadline.getOrNull() !is GroupResult.Success
}
