/*
 * Wraps ImHttp calls for conversations, reactions, verification, account settings and tags,
 * feedback, meetings, location shares, drive and file previews. Each method either builds a JSON
 * body with buildJsonObject or a query map, sends it through http with a serializer, and returns
 * the decoded protocol type, sometimes unwrapped from an envelope. Overloads of the same name are
 * told apart only by their parameter types. The instance holds no state besides its two fields,
 * and only delete reads classId.
 */
package im.data.network

import im.core.model.AccountTags
import im.core.model.IdentityTags
import im.core.model.PersonTag
import im.core.model.VerifyOp
import im.core.protocol.DriveGrants
import im.core.protocol.DrivePreview
import im.core.protocol.FavoriteDeleteResp
import im.core.protocol.LocationShare
import im.core.protocol.MeetingInviteResp
import im.core.protocol.MeetingOnly
import im.core.protocol.ProtocolJson
import im.core.protocol.ServerConversation
import im.core.protocol.ServerGroupMember
import im.core.protocol.ServerReactionItem
import im.core.protocol.StickerVersionResp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * classId chooses which resource delete removes; every request goes through http.
 */
class AppApi(@JvmField val classId: Int, @JvmField val http: ImHttp) {

    // === 会话 ===
    // 按 classId 区分：7 删除会话，10 删除收藏，其余删除表情；后两者解析失败时版本号取 0
    suspend fun delete(id: Long): Any = when (classId) {
        // Unlike the other two branches, a response that does not decode as ServerConversation
        // throws instead of falling back, so the declared Any is either a ServerConversation or a
        // Long.
        7 -> ProtocolJson.decodeFromJsonElement(
            ServerConversation.serializer(), http.delete("/conversations/$id"),
        )
        // A non-object response or a failed decode both end in 0L, e.g. a JSON array reply returns
        // 0L.
        10 -> (http.delete("/favorites/$id") as? JsonObject)
            ?.let { runCatching { ProtocolJson.decodeFromJsonElement(FavoriteDeleteResp.serializer(), it).version }.getOrNull() }
            ?: 0L
        else -> (http.delete("/stickers/$id") as? JsonObject)
            ?.let { runCatching { ProtocolJson.decodeFromJsonElement(StickerVersionResp.serializer(), it).version }.getOrNull() }
            ?: 0L
    }

    /**
     * Only flags that were passed are sent, as 1 or 0: pinned=true with the rest null sends
     * {"is_top":1}, and calling with no flags sends an empty object.
     */
    suspend fun updateSettings(
        convId: Long,
        pinned: Boolean? = null,
        muted: Boolean? = null,
        unread: Boolean? = null,
    ) = run {
        val body = buildJsonObject {
            pinned?.let { put("is_top", if (it) 1 else 0) }
            muted?.let { put("is_muted", if (it) 1 else 0) }
            unread?.let { put("marked_unread", if (it) 1 else 0) }
        }
        http.put("/conversations/$convId/settings", body, ServerConversation.serializer())
    }

    /**
     * The server wraps the member list in an Items envelope; only its items list is returned.
     */
    suspend fun members(convId: Long): List<ServerGroupMember> =
        (http.get("/groups/$convId/members", Items.serializer(ServerGroupMember.serializer()), emptyMap()) as Items<ServerGroupMember>).items

    /**
     * Sequence numbers travel as one comma-joined query value, e.g. [3, 5] becomes seqs=3,5.
     */
    suspend fun list(convId: Long, seqs: List<Long>): List<ServerReactionItem> =
        (http.get(
            "/conversations/$convId/reactions",
            Items.serializer(ServerReactionItem.serializer()),
            mapOf("seqs" to seqs.joinToString(",")),
        ) as Items<ServerReactionItem>).items

    // === auth/security ===
    /** 远端创建校验单，返回 verify_id。 */
    suspend fun create(op: VerifyOp): String {
        val body = buildJsonObject {
            // Every VerifyOp case sets a scene string plus the one field that scene needs.
            when (op) {
                is VerifyOp.PhoneChange -> { put("scene", "phone_change"); put("phone", op.phone) }
                is VerifyOp.Deactivate -> { put("scene", "deactivate"); put("scope", op.scope) }
                is VerifyOp.RemoveDevice -> {
                    put("scene", "remove_device")
                    put("session_id", op.sessionId)
                }
            }
        }
        // The request is authenticated and only verifyId is kept from the reply.
        return (http.post(
            "/verify/requests", body, VerifyCreatedDto.serializer(), auth = true,
        ) as VerifyCreatedDto).verifyId
    }

    // === 账号设置 / 标签 ===
    suspend fun updateSettings(
        pushShowDetail: Boolean? = null,
        callInviteNotify: Boolean? = null,
        msgVibrate: Boolean? = null,
        findByPhone: Boolean? = null,
        findByImId: Boolean? = null,
    ) = run {
        // Unlike the conversation settings, these flags are sent as JSON booleans, and null
        // arguments are left out.
        val body = buildJsonObject {
            pushShowDetail?.let { put("push_show_detail", it) }
            callInviteNotify?.let { put("call_invite_notify", it) }
            msgVibrate?.let { put("msg_vibrate", it) }
            findByPhone?.let { put("find_by_phone", it) }
            findByImId?.let { put("find_by_im_id", it) }
        }
        http.put("/users/me/settings", body, UserSettingsDto.serializer())
    }

    suspend fun get(): AccountTags {
        // Null lists in the DTO become empty lists, so the result never holds null collections.
        val d = http.get("/account/tags", AccountTagsDto.serializer(), emptyMap()) as AccountTagsDto
        return AccountTags(
            account = (d.account ?: emptyList()).map {
                PersonTag(
                    it.tenantId, it.tagId, it.kind, it.name, it.meaning, it.reason, it.createdAt,
                )
            },
            identities = (d.identities ?: emptyList()).map {
                // An identity whose tags are null still appears, with an empty tag list.
                IdentityTags(
                    it.tenantId, it.tenantName,
                    (it.tags ?: emptyList()).map { t ->
                        PersonTag(
                            t.tenantId, t.tagId, t.kind, t.name, t.meaning, t.reason, t.createdAt,
                        )
                    },
                )
            },
            recoOn = d.reco,
        )
    }

    // === 反馈 ===
    suspend fun list(beforeId: Long): FeedbackPageDto =
        http.get(
            "/feedback", FeedbackPageDto.serializer(),
            buildMap {
                // 仅在有游标时带 before_id
                if (beforeId > 0) put("before_id", beforeId.toString())
                // The page size is fixed at 20; a beforeId of zero or below asks for the newest
                // page.
                put("limit", "20")
            },
        ) as FeedbackPageDto

    // === 会议 ===
    suspend fun leave(meetingId: Long): MeetingDto =
        http.post("/meetings/$meetingId/leave", null, MeetingOnly.serializer(), auth = true).meeting

    // === 位置共享 ===
    suspend fun get(id: Long): LocationShare =
        http.get("/location-shares/$id", LocationShare.serializer(), emptyMap())

    suspend fun leave(id: Long) {
        // The request body is an empty JSON object, and no response body is read.
        http.postNoContent("/location-shares/$id/leave", JsonObject(emptyMap()))
    }

    // === 会议 ===
    suspend fun invite(meetingId: Long, userIds: List<Long>): MeetingInviteResp =
        http.post(
            "/meetings/$meetingId/invite",
            JsonObject(mapOf("user_ids" to JsonArray(userIds.distinct().map { JsonPrimitive(it) }))),
            MeetingInviteResp.serializer(), auth = true,
        )

    // === drive ===
    suspend fun preview(id: Long, versionId: Long): DrivePreview {
        // A versionId of 0 or below sends {}, otherwise for example {"version_id":12}.
        val body = buildJsonObject { if (versionId > 0) put("version_id", versionId) }
        return http.post("/drive/nodes/$id/preview", body, DrivePreview.serializer(), auth = true)
    }

    /**
     * Returns the grants object as decoded, without unwrapping it.
     */
    suspend fun members(spaceId: Long): DriveGrants =
        http.get("/drive/spaces/$spaceId/members", DriveGrants.serializer(), emptyMap())

    // === 链接预览 ===
    suspend fun preview(url: String, name: String?): FilePreviewApi.Resp {
        val body = buildJsonObject {
            put("url", url)
            // A null name is still written, as an explicit JSON null, rather than being left out.
            put("name", name)
        }
        // The request is authenticated and the reply decodes into FilePreviewApi.Resp.
        return http.post("/files/preview", body, FilePreviewApi.Resp.serializer(), auth = true)
    }
}
