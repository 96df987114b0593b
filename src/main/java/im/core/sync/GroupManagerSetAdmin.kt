/*
 * Sets or clears a member's admin role through the server, then invalidates that group's cached
 * member list instead of editing the role locally.
 */
package im.core.sync

import im.data.network.AppApi

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun setAdmin(manager: GroupManager, groupId: Long, userId: Long, admin: Boolean) {
    val api = manager.api as AppApi
    // Server role codes: 2 = admin, 1 = regular member.
    val role = if (admin) 2 else 1
    api.http.put(
        "/groups/$groupId/members/$userId/role",
        buildJsonObject { put("role", role) },
        JsonElement.serializer(),
    )
    // This line runs only after the PUT call returns.
    manager.db.groups.invalidateMembers(groupId)
}
