/*
 * Handles ownership transfer and member removal, each done as a server call followed by local
 * cache updates.
 */
package im.core.sync

import im.data.network.AppApi

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Transfer ownership of the group to [toUserId] and invalidate the local
 * membership cache.
 */
suspend fun transfer(manager: GroupManager, groupId: Long, toUserId: Long) {
    val api = manager.api as AppApi
    api.http.postNoContent(
        "/groups/$groupId/transfer",
        buildJsonObject { put("to_user_id", toUserId) },
    )
    // A stored group gets its owner rewritten, and a missing row is not created.
    val g = manager.db.groups.get(groupId)
    if (g != null) {
        manager.db.groups.upsert(listOf(g.copy(ownerId = toUserId)))
    }
    // The member cache is invalidated whether or not the group row existed.
    manager.db.groups.invalidateMembers(groupId)
}

suspend fun removeMember(manager: GroupManager, groupId: Long, userId: Long) {
    val api = manager.api as AppApi
    // The group row itself is left unchanged.
    api.http.delete("/groups/$groupId/members/$userId")
    manager.db.groups.invalidateMembers(groupId)
}
