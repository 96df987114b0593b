/*
 * Small session and database helpers for group settings; each one picks between two operations by
 * a boolean.
 */
package im.app.ui.group

import im.app.AccountSession
import im.core.sync.GroupResult
import im.data.room.RoomImDatabase

internal suspend fun AccountSession.leaveOrDissolveGroup(groupId: Long, dissolve: Boolean): GroupResult<Unit> =
    if (dissolve) client.groups.dissolve(groupId) else client.groups.leave(groupId)

private suspend fun AccountSession.markGroupRead(groupId: Long, read: Boolean) {
    // When read is false, the conversation is flagged as marked-unread rather than left as it is.
    if (read) markConversationRead(groupId) else setMarkedUnread(groupId, true)
}

private suspend fun RoomImDatabase.setTranscriptHidden(localId: Long, hidden: Boolean): Boolean {
    // Returns false without writing when no message has this localId.
    val row = messageDao.byLocalId(localId) ?: return false
    // Flag value 2 in localFlags marks the transcript as hidden.
    val next = if (hidden) row.localFlags or 2
    else row.localFlags and 2.inv()
    write(RoomImDatabase.Table.MESSAGE, setOf(row.cid)) { messageDao.update(row.copy(localFlags = next)) }
    return true
}
