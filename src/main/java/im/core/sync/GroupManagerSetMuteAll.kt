/*
 * Turns a group's mute-all flag on or off on the server, then copies the flag into the locally
 * stored group row.
 */
package im.core.sync

import im.data.network.AppApi

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun setMuteAll(manager: GroupManager, groupId: Long, on: Boolean) {
    val api = manager.api as AppApi
    api.http.put(
        "/groups/$groupId/mute-all",
        buildJsonObject { put("mute_all", on) },
        JsonElement.serializer(),
    )
    manager.db.transaction {
        // A group that is not stored locally is skipped rather than inserted.
        val existing = manager.db.groups.get(groupId) ?: return@transaction null
        manager.db.groups.upsert(listOf(existing.copy(muteAll = on)))
    }
}
