/*
 * The group operations the group screens ask of GroupManager beyond creation and member loading:
 * rename and notice, leave, dissolve, invite, member mute, joining through an entry (QR code or
 * face-to-face room) and fetching one group. Each one calls the server and then brings the local
 * rows in step; every result goes through GroupManager.call, so API errors keep their code.
 */
package im.app.ui.group

import android.content.Context
import im.app.AccountSession
import im.app.ui.location.Amap
import im.app.FriendRepositoryAcceptLambda
import im.core.model.GroupInfo
import im.core.protocol.CreatedGroup
import im.core.protocol.ServerGroup
import im.core.sync.GroupManager
import im.core.sync.GroupResult
import im.core.sync.upsertServerGroups
import im.data.network.AppApi
import im.data.network.GroupEntryApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Renames the group and/or sets its notice (PUT /groups/{id}); null leaves a field as it is. */
suspend fun GroupManager.rename(groupId: Long, name: String?, notice: String? = null): GroupResult<Unit> = call {
    val group = api.http.put(
        "/groups/$groupId",
        buildJsonObject {
            name?.let { put("name", it) }
            notice?.let { put("notice", it) }
        },
        ServerGroup.serializer(),
    )
    db.upsertServerGroups(listOf(group.toModel()))
}

/** Leaves the group (POST /groups/{id}/leave); the owner must transfer it first (4004). */
suspend fun GroupManager.leave(groupId: Long): GroupResult<Unit> = call {
    api.http.postNoContent("/groups/$groupId/leave", JsonObject(emptyMap()))
    refreshSoon(groupId, false)
}

/** Dissolves the group (DELETE /groups/{id}); only its owner may. */
suspend fun GroupManager.dissolve(groupId: Long): GroupResult<Unit> = call {
    api.http.delete("/groups/$groupId")
    refreshSoon(groupId, false)
}

/** Invites [userIds] into the group (POST /groups/{id}/members), for [GroupManager.call]. */
fun GroupManager.acceptInvitation(groupId: Long, userIds: List<Long>): suspend () -> Any? =
    FriendRepositoryAcceptLambda(6, groupId, userIds, this)

/** The group as the server has it, stored locally first. */
suspend fun GroupManager.info(groupId: Long): GroupInfo =
    FriendRepositoryAcceptLambda(7, groupId, this, null).invoke() as GroupInfo

/** Mutes a member until [mutedUntil] (epoch ms, 0 lifts it): PUT /groups/{id}/members/{uid}/mute. */
suspend fun GroupManager.muteMember(groupId: Long, userId: Long, mutedUntil: Long): GroupResult<Unit> = call {
    api.http.put(
        "/groups/$groupId/members/$userId/mute",
        buildJsonObject { put("muted_until", mutedUntil) },
        JsonElement.serializer(),
    )
    db.groups.invalidateMembers(groupId)
}

/** A single location fix of this device, in the map's GCJ-02 coordinates; null when none. */
internal suspend fun Context.locateGcj02(): Pair<Double, Double>? =
    Amap.locateOnce(this, false)?.let { it.latitude to it.longitude }

/** Enters the face-to-face room of [code] at [location] (POST /groups/nearby). */
suspend fun AppApi.pause(code: String, location: Pair<Double, Double>): GroupEntryApi.Room =
    http.post(
        "/groups/nearby",
        buildJsonObject {
            put("code", code)
            put("latitude", location.first)
            put("longitude", location.second)
        },
        GroupEntryApi.Room.serializer(),
        true,
    )

/** The face-to-face room as it stands now (GET /groups/nearby/{id}). */
suspend fun AppApi.refresh(roomId: String): GroupEntryApi.Room =
    http.get("/groups/nearby/$roomId", GroupEntryApi.Room.serializer())

/** Joins the face-to-face room's group (POST /groups/nearby/{id}/join). */
suspend fun AppApi.refresh(room: GroupEntryApi.Room): CreatedGroup =
    http.post("/groups/nearby/${room.roomId}/join", null, CreatedGroup.serializer(), true)

/** The group's QR code (POST /groups/{id}/qrcode), valid for 7 days. */
internal suspend fun requestGroupQr(account: AccountSession, groupId: Long): GroupEntryApi.QrCode =
    account.groupEntry.http.post("/groups/$groupId/qrcode", null, GroupEntryApi.QrCode.serializer(), true)

/**
 * Joins a group through [block] (a QR code or a face-to-face room), stores the group and its
 * conversation, and gives the conversation's cid.
 */
suspend fun GroupManager.join(block: suspend () -> CreatedGroup): GroupResult<Long> = call {
    val created = block()
    db.upsertServerGroups(listOf(created.group.toModel()))
    sync.applyRemoteConversation(created.conversation)
    created.conversation.cid
}
