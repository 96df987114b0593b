/*
 * Exposes the server's REST endpoints for contacts, org admins, meetings, calls, drive, groups,
 * messages, push tokens, friend requests and announcements as suspend functions over one shared
 * ImHttp. Each method builds a JSON body with the kotlinx.serialization builders, or a query map
 * for GETs. It then calls http.get, post, put or postNoContent with a serializer for the reply. It
 * returns the decoded object, one unwrapped field of it (items, meeting, call) or a model
 * converted from it. The class keeps no state of its own between calls, so the methods can be
 * called in any order.
 */
package im.data.network

import im.app.ui.theme.Im
import im.core.model.OrgAdminMe
import im.core.model.OrgAdminMember
import im.core.model.OrgAdminRole
import im.core.protocol.DriveAcl
import im.core.protocol.DriveGrants
import im.core.protocol.DriveNodeDetail
import im.core.protocol.DriveOpened
import im.core.protocol.DrivePrepared
import im.core.protocol.DriveResults
import im.core.protocol.MeetingOnly
import im.core.protocol.ServerGroup
import im.core.protocol.ServerMessage
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class AppApi(private val http: ImHttp) {

    /** 分批把手机号发给服务端匹配用户。 */
    suspend fun matchPhones(phones: List<String>, batch: Int): List<PhoneMatchDto> {
        val result = ArrayList<PhoneMatchDto>()
        // phones.chunked(batch) splits the list into requests of at most batch numbers, so 250
        // phones with batch 100 send 100, 100 and 50. Matches are appended in request order. An
        // empty list sends nothing and returns an empty result. batch must be positive, or chunked
        // throws.
        for (chunk in phones.chunked(batch)) {
            val body = buildJsonObject {
                put("phones", JsonArray(chunk.map { JsonPrimitive(it) }))
            }
            val env = http.post("/users/match-phones", body, Items.serializer(PhoneMatchDto.serializer()), true)
            result.addAll(env.items)
        }
        return result
    }

    // ---- 部门管理员：权限以服务端返回为准 ----
    suspend fun me(): OrgAdminMe {
        val d = http.get("/org-admin/me", OrgAdminMeDto.serializer(), emptyMap())
        // Only a SUB role keeps the returned dept ids and perms. Every other role gets an empty
        // list and set, so callers cannot read a scope from those fields for non-SUB roles.
        val role = OrgAdminRole.of(d.role)
        return if (role == OrgAdminRole.SUB)
            OrgAdminMe(role, d.deptIds, d.perms.toSet())
        else OrgAdminMe(role, emptyList(), emptySet())
    }

    suspend fun memberAction(
        callId: Long, uid: Long, action: String,
    ) = http.post(
        "/meetings/$callId/members/$uid",
        buildJsonObject {
            put("action", action)
        },
        MeetingOnly.serializer(),
        true,
    ).meeting


    suspend fun member(uid: Long): OrgAdminMember {
        val d = http.get("/org-admin/users/$uid", OrgAdminMemberDto.serializer(), emptyMap())
        // Joins the converted user, the manageable flag and the role parsed from the admin field
        // into one model.
        return OrgAdminMember(Im.toAdminUser(d.user), d.manageable, OrgAdminRole.of(d.admin))
    }

    suspend fun node(nodeId: Long): DriveNodeDetail =
        http.get("/drive/nodes/$nodeId", DriveNodeDetail.serializer(), emptyMap())

    suspend fun move(
        ids: List<Long>, targetId: Long, clientReqId: String,
    ): DriveResults = http.post(
        "/drive/nodes/move",
        buildJsonObject {
            put("client_req_id", clientReqId)
            // Node ids are sent as a JSON number array in the order given.
            put("node_ids", buildJsonArray { ids.forEach { add(it) } })
            put("target_id", targetId)
        },
        DriveResults.serializer(),
        true,
    )

    suspend fun putMembers(
        spaceId: Long, items: List<DriveGrantItem>, clientReqId: String,
    ): DriveGrants = http.put(
        "/drive/spaces/$spaceId/members",
        buildJsonObject {
            put("client_req_id", clientReqId)
            // Each grant becomes an object with kind, perm and target_id. This is the same shape
            // putAcl sends under own.
            putJsonArray("items") { items.forEach { addJsonObject { put("kind", it.kind); put("perm", it.perm); put("target_id", it.targetId) } } }
        },
        DriveGrants.serializer(),
    )

    suspend fun putAcl(
        nodeId: Long, clientReqId: String, own: List<DriveGrantItem>,
    ): DriveAcl = http.put(
        "/drive/nodes/$nodeId/acl",
        buildJsonObject {
            put("client_req_id", clientReqId)
            putJsonArray("own") { own.forEach { addJsonObject { put("kind", it.kind); put("perm", it.perm); put("target_id", it.targetId) } } }
        },
        DriveAcl.serializer(),
    )

    suspend fun purge(spaceId: Long, clientReqId: String, ids: List<Long>): DriveResults =
        http.post(
            "/drive/trash/purge",
            buildJsonObject {
                put("client_req_id", clientReqId)
                put("space_id", spaceId)
                // With no ids, node_ids is left out of the body entirely rather than sent as an
                // empty array.
                if (ids.isNotEmpty()) put("node_ids", buildJsonArray { ids.forEach { add(it) } })
            },
            DriveResults.serializer(),
            true,
        )

    suspend fun open(nodeId: Long, versionId: Long): DriveOpened =
        http.post(
            "/drive/nodes/$nodeId/open",
            buildJsonObject {
                // A versionId of zero or below leaves the body an empty object, so version_id is
                // sent only for positive ids.
                if (versionId > 0L) put("version_id", versionId)
            },
            DriveOpened.serializer(),
            true,
        )

    // ---- 我的群列表 ----
    suspend fun mine(): List<ServerGroup> =
        http.get("/groups/mine", Items.serializer(ServerGroup.serializer()), emptyMap()).items

    suspend fun muteAll(
        confId: Long, allowSelfUnmute: Boolean,
    ) = http.post(
        "/meetings/$confId/mute-all",
        buildJsonObject {
            // The Kotlin name allowSelfUnmute maps to the wire key allow_unmute_self.
            put("allow_unmute_self", allowSelfUnmute)
        },
        MeetingOnly.serializer(),
        true,
    ).meeting


    suspend fun prepare(
        parentId: Long, items: List<DrivePrepareItem>,
    ): DrivePrepared = http.post(
        "/drive/uploads/prepare",
        buildJsonObject {
            put("parent_id", parentId)
            // Each item carries its file_id, sha256 and size, all under the single parent_id.
            putJsonArray("items") { items.forEach { addJsonObject { put("file_id", it.fileId); put("sha256", it.sha256); put("size", it.size) } } }
        },
        DrivePrepared.serializer(),
        true,
    )

    suspend fun range(
        convId: Long, fromSeq: Long, toSeq: Long,
    ): List<ServerMessage> = http.get(
        "/conversations/$convId/messages",
        Items.serializer(ServerMessage.serializer()),
        mapOf("from_seq" to fromSeq.toString(), "to_seq" to toSeq.toString()),
    ).items

    /** 上报推送令牌；有效账号多于一个时附带 device_accounts。 */
    suspend fun registerPushToken(channel: String, token: String, deviceAccounts: List<Long>) {
        val body = buildJsonObject {
            put("platform", "android")
            put("channel", channel)
            put("token", token)
            put("notice_channels", true)
            // Drops non-positive ids and duplicates. [5, 0, 5, 7] becomes [5, 7], which has size
            // 2, so device_accounts is sent. [5, 5] becomes [5], so the field is omitted.
            val ids = deviceAccounts.filter { it > 0L }.distinct()
            if (ids.size > 1) {
                put("device_accounts", JsonArray(ids.map { JsonPrimitive(it) }))
            }
        }
        // postNoContent decodes no reply, so this function returns Unit.
        http.postNoContent("/devices/push-token", body)
    }

    suspend fun reject(id: Long) =
        http.post("/friends/requests/$id/reject", null, FriendRequestDto.serializer(), true).toModel()

    /**
     * Also has no body, and the returned announcement is converted with toModel.
     */
    suspend fun read(id: Long) =
        http.post("/announcements/$id/read", null, AnnouncementDto.serializer(), true).toModel()

    suspend fun media(callId: Long, kind: String) =
        http.post(
            "/calls/$callId/media",
            buildJsonObject {
                // The kind string goes under the media key, and only the call field of the reply
                // is returned.
                put("media", kind)
            },
            CallOnly.serializer(),
            true,
        ).call
}
