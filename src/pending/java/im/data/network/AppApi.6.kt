/*
 * Wraps an ImHttp client with one suspend call per server endpoint. Each call builds a JSON body
 * with the kotlinx.serialization builders, sends it through get, post, put, patch or delete, and
 * decodes the reply with the serializer it passes in. Some calls return the decoded object as it
 * is. Others return a single field of it, such as retryAfter, positions, meeting, items or reco,
 * or map a DTO into a model. The only state the calls share is the http client, so they can be
 * made in any order.
 */
package im.data.network

import im.core.model.Friend
import im.core.protocol.DriveNode
import im.core.protocol.DriveNodePage
import im.core.protocol.DriveShareCardResults
import im.core.protocol.DriveSpacesResp
import im.core.protocol.LocationSharePositions
import im.core.protocol.MeetingOnly
import im.core.protocol.MeetingShareResp
import im.core.protocol.ProtocolJson
import im.core.protocol.ServerMessage
import im.core.protocol.ServerReactionItem
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// HTTP request methods for drive, friends, messages, verification, account settings,
// location sharing, meetings and calls.
class AppApi(val http: ImHttp) {
    /**
     * Sends no query parameters and maps each item DTO to a FriendRequest, so an empty items list
     * gives an empty list.
     */
    suspend fun requests(): List<FriendRequest> =
        http.get("/friends/requests", Items.serializer(FriendRequestDto.serializer()), emptyMap<String, String>()).items.map { it.toModel() }
    suspend fun request(toUserId: Long, message: String): FriendRequest =
        http.post("/friends/requests", buildJsonObject { put("user_id", toUserId); put("message", message) },
            FriendRequestDto.serializer(), auth = true).toModel()

    /**
     * Sends no body and returns only the retryAfter field of the reply.
     */
    suspend fun sendSms(phone: String): Int =
        http.post("/verify/$phone/sms", null, VerifyRetryDto.serializer(), auth = true).retryAfter

    suspend fun revoke(cid: Long, msgSeq: Long): ServerMessage =
        http.post("/messages/revoke", buildJsonObject { put("cid", cid); put("msg_seq", msgSeq) }, ServerMessage.serializer(), auth = true)

    /**
     * A true present sends a PUT and decodes the reply directly. A false present sends a DELETE on
     * the same URL and decodes the returned JSON element with ProtocolJson. The emoji is placed
     * into the path exactly as given.
     */
    suspend fun set(cid: Long, seq: Long, emoji: String, present: Boolean): ServerReactionItem {
        val url = "/conversations/$cid/messages/$seq/reactions/$emoji"
        return if (present) http.put(url, null, ServerReactionItem.serializer())
        else ProtocolJson.decodeFromJsonElement(ServerReactionItem.serializer(), http.delete(url))
    }

    suspend fun sendPhoneChangeCode(phone: String): Int =
        http.post("/users/me/phone/code", buildJsonObject { put("phone", phone) }, RetryAfter.serializer(), auth = true).retryAfter

    /**
     * Returns only the positions field of the decoded LocationSharePositions.
     */
    suspend fun report(shareId: Long, fix: LocationShareApi.Fix) =
        http.post("/location-shares/$shareId/position", body(fix, false), LocationSharePositions.serializer(), auth = true).positions

    suspend fun share(meetingId: Long, on: Boolean) =
        http.post("/meetings/$meetingId/share", buildJsonObject { put("on", on) }, MeetingOnly.serializer(), auth = true).meeting

    suspend fun shareToChat(meetingId: Long, clientShareId: String, cids: List<Long>) =
        http.post(
            "/meetings/$meetingId/share-to-chat",
            buildJsonObject {
                put("client_share_id", clientShareId)
                // distinct() drops repeated ids and keeps first-seen order, so [5, 5, 7] is sent
                // as [5, 7].
                put("cids", kotlinx.serialization.json.JsonArray(cids.distinct().map { kotlinx.serialization.json.JsonPrimitive(it) }))
            },
            MeetingShareResp.serializer(),
            auth = true,
        ).items

    suspend fun start(cid: Long, media: String, userIds: List<Long>): CallWithRtc =
        http.post(
            "/calls",
            buildJsonObject {
                put("cid", cid)
                put("media", media)
                // An empty userIds list leaves out the user_ids key entirely instead of sending an
                // empty array.
                if (userIds.isNotEmpty()) put("user_ids", buildJsonArray { userIds.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } })
            },
            CallWithRtc.serializer(),
            auth = true,
        )
    suspend fun spaces(): DriveSpacesResp =
        http.get(
            "/drive/spaces",
            DriveSpacesResp.serializer(),
            emptyMap<String, String>(),
        )

    /**
     * The cursor is added as a query parameter only when it is non-empty.
     */
    suspend fun shared(cursor: String): DriveNodePage =
        http.get(
            "/drive/shared",
            DriveNodePage.serializer(),
            if (cursor.isEmpty()) emptyMap() else mapOf("cursor" to cursor),
        )

    suspend fun save(parentId: Long, url: String, name: String, clientReqId: String): DriveNode =
        http.post(
            "/drive/save",
            buildJsonObject {
                put("client_req_id", clientReqId)
                put("parent_id", parentId)
                put("url", url)
                put("name", name)
            },
            DriveNode.serializer(),
            auth = true,
        )

    suspend fun shareCard(nodeId: Long, cids: List<Long>, clientReqId: String): DriveShareCardResults =
        http.post(
            "/drive/nodes/$nodeId/share-card",
            buildJsonObject {
                put("client_req_id", clientReqId)
                // Unlike shareToChat, the cids are not deduplicated here, so both their order and
                // any repeats are sent as given.
                put("cids", buildJsonArray { cids.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } })
            },
            DriveShareCardResults.serializer(),
            auth = true,
        )

    /**
     * Uses PATCH so that only the name changes. The client_req_id travels in the body alongside
     * it.
     */
    suspend fun rename(nodeId: Long, name: String, clientReqId: String): DriveNode =
        http.patch(
            "/drive/nodes/$nodeId",
            buildJsonObject {
                put("client_req_id", clientReqId)
                put("name", name)
            },
            DriveNode.serializer(),
        )

    suspend fun restoreVersion(nodeId: Long, versionId: Long, clientReqId: String): DriveNode =
        http.post(
            "/drive/nodes/$nodeId/versions/$versionId/restore",
            buildJsonObject { put("client_req_id", clientReqId) },
            DriveNode.serializer(),
            auth = true,
        )

    /**
     * Sends no body and maps the returned invite DTO to its model form.
     */
    suspend fun resendInvite(inviteId: Long) =
        http.post("/org-admin/join-invites/$inviteId/resend", null, JoinInviteDto.serializer(), auth = true).toModel()

    /**
     * Returns the raw UserDto rather than a mapped model.
     */
    suspend fun setImId(imId: String): UserDto =
        http.put("/users/me/im-id", buildJsonObject { put("im_id", imId) }, UserDto.serializer())

    /**
     * Returns only the reco flag from the reply, which may differ from the value that was sent.
     */
    suspend fun setReco(reco: Boolean): Boolean =
        http.put("/account/tags/reco", buildJsonObject { put("reco", reco) }, RecoDto.serializer()).reco

    // 设置好友备注（PUT /friends/{uid}） → 更新后的好友行
    suspend fun setRemark(userId: Long, remark: String): Friend =
        http.put("/friends/$userId", buildJsonObject { put("remark", remark) }, FriendDto.serializer()).let {
            // Only userId, remark and createdAt are copied from the reply into the Friend.
            Friend(userId = it.userId, remark = it.remark, createdAt = it.createdAt)
        }

}
