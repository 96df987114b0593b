/*
 * One class for the app's REST endpoints, merged by the shrinker from one class per API group;
 * callers build it as AppApi(http, classId) and classId picks the endpoint where two groups share
 * a member of the same shape (0 apps, 1 account tags, 2 announcements, 3 blocks, 4 calendar,
 * 5 calls, 6 card actions, 7 conversations, 8 dictate, 9 drive, 10 favorites, 11 feedback,
 * 12 file preview, 13 friends, 14 groups, 15 group entry, 16 location shares, 17 meetings,
 * 18 sync/messages, 19 org admin, 20 page blocks, 21 reactions, 22 stickers, 23 transcribe,
 * 24 users/org, 25 verify).
 *
 * Wraps ImHttp calls for conversations, reactions, verification, account settings and tags,
 * feedback, meetings, location shares, drive and file previews. Each method either builds a JSON
 * body with buildJsonObject or a query map, sends it through http with a serializer, and returns
 * the decoded protocol type, sometimes unwrapped from an envelope. Overloads of the same name are
 * told apart only by their parameter types.
 *
 * Wraps REST endpoints for calls, blocks, friends, groups, account tags, feedback, meetings,
 * announcements, drive ACLs and cards. Each method builds a JSON body or query map, passes it to
 * http.get, post or delete with a response serializer, and unwraps the decoded result. The
 * companion helpers build request bodies for location fixes and verification proofs without an
 * instance.
 *
 * Wraps the app's HTTP endpoints for verification, message paging, work status, org
 * administration, location sharing, drive and meetings as suspend calls on one shared ImHttp
 * client. Most methods build a JSON body with buildJsonObject, send it with a serializer for the
 * reply, and copy the decoded DTO fields into core model types. No state is kept between calls
 * beyond the client itself. confirmDevice takes a nonce and key id of the kind that begin returns.
 *
 * Wraps an ImHttp client in suspend calls to the server's REST endpoints, turning each response
 * DTO into an app model or returning the protocol type as it comes. Requests go one way: POSTs
 * carry a JSON body built with buildJsonObject and pass auth = true, while GETs pass a query map.
 * Key enrollment takes two calls in order: enrollBegin returns the enrollId that enroll must then
 * send along with the proof, public key and signature.
 *
 * Exposes the server's REST endpoints for contacts, org admins, meetings, calls, drive, groups,
 * messages, push tokens, friend requests and announcements as suspend functions over one shared
 * ImHttp. Each method builds a JSON body with the kotlinx.serialization builders, or a query map
 * for GETs. It then calls http.get, post, put or postNoContent with a serializer for the reply. It
 * returns the decoded object, one unwrapped field of it (items, meeting, call) or a model
 * converted from it.
 *
 * Wraps an ImHttp client with one suspend call per server endpoint. Each call builds a JSON body
 * with the kotlinx.serialization builders, sends it through get, post, put, patch or delete, and
 * decodes the reply with the serializer it passes in. Some calls return the decoded object as it
 * is. Others return a single field of it, such as retryAfter, positions, meeting, items or reco,
 * or map a DTO into a model. The only state the calls share is the http client, so they can be
 * made in any order.
 */
package im.data.network

import im.core.model.AccountTags
import im.core.model.Department
import im.core.model.Friend
import im.core.model.FriendRequest
import im.core.model.IdentityTags
import im.core.model.OrgAddResult
import im.core.model.OrgAdminDept
import im.core.model.OrgAdminMe
import im.core.model.OrgAdminMember
import im.core.model.OrgAdminRole
import im.core.model.OrgAdminUser
import im.core.model.OrgAdmins
import im.core.model.OrgDeptPatch
import im.core.model.OrgJoinInvite
import im.core.model.OrgNewMember
import im.core.model.OrgSubAdmin
import im.core.model.PersonTag
import im.core.model.User
import im.core.model.VerifyBegun
import im.core.model.VerifyEnrollBegun
import im.core.model.VerifyOp
import im.core.model.VerifyProof
import im.core.model.WorkbenchApp
import im.core.protocol.CalendarMeetingResp
import im.core.protocol.CardActionResp
import im.core.protocol.ConversationLocationShare
import im.core.protocol.CreatedGroup
import im.core.protocol.DriveAcl
import im.core.protocol.DriveChanges
import im.core.protocol.DriveGrants
import im.core.protocol.DriveNode
import im.core.protocol.DriveNodeDetail
import im.core.protocol.DriveNodePage
import im.core.protocol.DriveOpened
import im.core.protocol.DrivePrepareItem
import im.core.protocol.DrivePrepared
import im.core.protocol.DrivePreview
import im.core.protocol.DriveResults
import im.core.protocol.DriveShareCardResults
import im.core.protocol.DriveSpacesResp
import im.core.protocol.DriveVersions
import im.core.protocol.FavoriteDeleteResp
import im.core.protocol.LocationShare
import im.core.protocol.LocationSharePositions
import im.core.protocol.MeetingInviteResp
import im.core.protocol.MeetingOnly
import im.core.protocol.MeetingPage
import im.core.protocol.MeetingShareResp
import im.core.protocol.ProtocolJson
import im.core.protocol.ServerCall
import im.core.protocol.ServerConversation
import im.core.protocol.ServerGroup
import im.core.protocol.ServerGroupMember
import im.core.protocol.ServerMessage
import im.core.protocol.ServerReactionItem
import im.core.protocol.StickerVersionResp
import im.core.sync.MessagePage
import java.io.IOException
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * HTTP endpoints for user lookup, workbench apps, org-admin lists, dictation,
 * calendar meetings, conversations, verification keys, calls and meetings.
 * One instance serves one API group; classId selects it where members are shared.
 */
// HTTP request methods for drive, friends, messages, verification, account settings,
// location sharing, meetings and calls.
class AppApi(@JvmField val http: ImHttp, @JvmField val classId: Int) {

    // ---- from AppApi.kt ----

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
     * classId 9 returns a drive space's grants object as decoded, without unwrapping it
     * (DriveGrants). Any other classId lists a group's members: the server wraps the member list
     * in an Items envelope; only its items list is returned (List<ServerGroupMember>).
     */
    suspend fun members(id: Long): Any = when (classId) {
        9 -> http.get("/drive/spaces/$id/members", DriveGrants.serializer(), emptyMap())
        else -> (http.get("/groups/$id/members", Items.serializer(ServerGroupMember.serializer()), emptyMap()) as Items<ServerGroupMember>).items
    }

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
            reco = d.reco,
        )
    }

    /**
     * classId 11 pages my feedback back from a feedback id (FeedbackPageDto). Any other classId
     * lists announcements: the app_id filter is added only for a positive appId, so 0 or a
     * negative value lists announcements unfiltered (List<Announcement>).
     */
    suspend fun list(id: Long): Any = when (classId) {
        // === 反馈 ===
        11 -> http.get(
            "/feedback", FeedbackPageDto.serializer(),
            buildMap {
                // 仅在有游标时带 before_id
                if (id > 0) put("before_id", id.toString())
                // The page size is fixed at 20; a beforeId of zero or below asks for the newest
                // page.
                put("limit", "20")
            },
        ) as FeedbackPageDto
        else -> http.get(
            "/announcements",
            Items.serializer(AnnouncementDto.serializer()),
            if (id > 0L) mapOf("app_id" to id.toString()) else emptyMap(),
        ).items.map { it.toModel() }
    }

    /**
     * classId 16 leaves a location share: the request body is an empty JSON object, and no
     * response body is read (Unit). Any other classId leaves a meeting and returns the meeting.
     */
    suspend fun leave(id: Long): Any = when (classId) {
        // === 位置共享 ===
        16 -> http.postNoContent("/location-shares/$id/leave", JsonObject(emptyMap()))
        // === 会议 ===
        else -> http.post("/meetings/$id/leave", null, MeetingOnly.serializer(), auth = true).meeting
    }

    /**
     * classId 16 gets a location share (LocationShare). Any other classId gets a meeting, returning
     * only the meeting field of the decoded MeetingOnly wrapper.
     */
    suspend fun get(id: Long): Any = when (classId) {
        16 -> http.get("/location-shares/$id", LocationShare.serializer(), emptyMap())
        else -> http.get("/meetings/$id", MeetingOnly.serializer(), emptyMap()).meeting
    }

    /**
     * classId 5 invites to a call: sends the ids as a JSON array under user_ids and returns only
     * the call field of the decoded CallOnly. Any other classId invites to a meeting, sending each
     * id once (MeetingInviteResp).
     */
    suspend fun invite(id: Long, userIds: List<Long>): Any = when (classId) {
        5 -> http.post(
            "/calls/$id/invite",
            buildJsonObject {
                put("user_ids", JsonArray(userIds.map { JsonPrimitive(it) }))
            },
            CallOnly.serializer(),
            true,
        ).call
        // === 会议 ===
        else -> http.post(
            "/meetings/$id/invite",
            JsonObject(mapOf("user_ids" to JsonArray(userIds.distinct().map { JsonPrimitive(it) }))),
            MeetingInviteResp.serializer(), auth = true,
        )
    }

    // === drive ===
    suspend fun preview(id: Long, versionId: Long): DrivePreview {
        // A versionId of 0 or below sends {}, otherwise for example {"version_id":12}.
        val body = buildJsonObject { if (versionId > 0) put("version_id", versionId) }
        return http.post("/drive/nodes/$id/preview", body, DrivePreview.serializer(), auth = true)
    }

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

    // ---- from AppApi.2.kt ----

    /**
     * With classId 3 it drops blocks whose user is null and keeps the first entry per userId. Any
     * other classId maps friends to Friend by userId, remark and createdAt. The return type is
     * List<Any> because the two branches yield different element types.
     */
    suspend fun list(): List<Any> =
        when (classId) {
            3 ->
                http.get("/blocks", BlockedPage.serializer(), emptyMap())
                    .items
                    .mapNotNull { dto -> dto.user?.let { BlockedUser(it.toModel(), dto.createdAt) } }
                    .distinctBy { it.user.userId }
            else ->
                http.get("/friends", Items.serializer(FriendDto.serializer()), emptyMap())
                    .items
                    .map { Friend(it.userId, it.remark, it.createdAt) }
        }

    /**
     * The decoded CreatedGroup is returned whole, with request_id sent beside name and member_ids.
     */
    suspend fun create(name: String, memberIds: List<Long>, requestId: String) =
        http.post(
            "/groups",
            buildJsonObject {
                put("name", name)
                put("member_ids", JsonArray(memberIds.map { JsonPrimitive(it) }))
                put("request_id", requestId)
            },
            CreatedGroup.serializer(),
            true,
        )

    /**
     * Both ids travel in the query string, and no response body is decoded.
     */
    suspend fun delete(tenantId: Long, tagId: Long) {
        http.delete("/account/tags?tenant_id=$tenantId&tag_id=$tagId")
    }

    suspend fun getFeedback(feedbackId: Long) =
        http.get("/feedback/$feedbackId", FeedbackDto.serializer(), emptyMap())

    /**
     * Builds a body with no network call. When clientReqId is null the client_req_id key is
     * omitted rather than sent as null. node_ids keeps the input order and any duplicates.
     */
    fun ids(nodeIds: List<Long>, clientReqId: String? = null): JsonObject =
        buildJsonObject {
            if (clientReqId != null) put("client_req_id", clientReqId)
            putJsonArray("node_ids") {
                for (id in nodeIds) add(JsonPrimitive(id))
            }
        }

    /**
     * Posts with a null body and decodes the call together with its RTC data.
     */
    suspend fun accept(callId: Long) =
        http.post("/calls/$callId/accept", null, CallWithRtc.serializer(), true)

    suspend fun ack(announcementId: Long) =
        http.post("/announcements/$announcementId/ack", null, AnnouncementDto.serializer(), true).toModel()

    suspend fun acl(nodeId: Long) =
        http.get("/drive/nodes/$nodeId/acl", DriveAcl.serializer(), emptyMap())

    suspend fun action(cid: Long, msgSeq: Long, key: String) =
        http.post(
            "/cards/action",
            buildJsonObject {
                put("cid", cid)
                put("msg_seq", msgSeq)
                put("key", key)
            },
            CardActionResp.serializer(),
            true,
        )

    /**
     * classId 5 lists active calls. Any other classId lists meetings with scope=active and
     * include_removed=1.
     */
    suspend fun active(): List<Any> =
        when (classId) {
            5 -> http.get("/calls/active", Items.serializer(ServerCall.serializer()), emptyMap()).items
            else ->
                http.get(
                    "/meetings",
                    MeetingPage.serializer(),
                    mapOf("scope" to "active", "include_removed" to "1"),
                ).items
        }

    /**
     * Yields the first active call in the conversation, or null when the list is empty.
     */
    suspend fun activeIn(cid: Long) =
        http.get(
            "/calls/active",
            Items.serializer(ServerCall.serializer()),
            mapOf("cid" to cid.toString()),
        ).items.firstOrNull()

    companion object {
        @JvmStatic
        fun body(fix: LocationShareApi.Fix, replace: Boolean): JsonObject =
            buildJsonObject {
                put("latitude", fix.latitude)
                put("longitude", fix.longitude)
                // Accuracy is sent as a rounded integer only when it is positive, so 12.6 becomes
                // 13 and 0 is omitted.
                if (fix.accuracy > 0.0) put("accuracy", fix.accuracy.roundToInt())
                // Heading is sent in whole degrees within [0, 360)
                if (fix.heading >= 0.0) put("heading", fix.heading.roundToInt() % 360)
                // The replace key appears only when true and is never sent as false.
                if (replace) put("replace", true)
            }

        fun JsonObjectBuilder.putProof(proof: VerifyProof) {
            // Adds either code or password to the caller's builder, leaving its other keys in
            // place.
            when (proof) {
                is VerifyProof.Sms -> put("code", proof.code)
                is VerifyProof.Password -> put("password", proof.password)
            }
        }

        /** Org-admin view of a user: the user and the departments it belongs to. */
        private fun toAdminUser(d: UserDto) = OrgAdminUser(d.toModel(), d.deptIds)
    }

    // ---- from AppApi.3.kt ----

    // 验证确认
    suspend fun begin(method: String): VerifyBegun {
        // Begin is posted with no body. The reply fields are copied positionally into VerifyBegun,
        // so their order must match the constructor.
        val d = http.post("/verify/$method/begin", body = null, VerifyBegunDto.serializer(), auth = true)
        return VerifyBegun(d.nonce, d.level, d.title, d.detail, d.opHash, d.keyId, d.sms, d.password)
    }
    suspend fun confirmDevice(nonce: String, keyId: String, signature: String) {
        // The device method sends the key id and signature. The reply is decoded only as a plain
        // JsonElement and then discarded.
        http.post("/verify/$nonce/confirm", buildJsonObject { put("method", JsonPrimitive("device")); put("key_id", JsonPrimitive(keyId)); put("signature", JsonPrimitive(signature)) }, JsonElement.serializer(), auth = true)
    }

    // 消息分页
    suspend fun before(convId: Long, beforeSeq: Long, limit: Int): MessagePage<ServerMessage> {
        // Both paging values travel as query strings. For example, beforeSeq 500 and limit 50
        // become before_seq=500 and limit=50.
        val d = http.get("/conversations/$convId/messages", MessagePageDto.serializer(), mapOf("before_seq" to beforeSeq.toString(), "limit" to limit.toString()))
        return MessagePage(d.items, d.retainedFromSeq)
    }

    // 用户工作状态
    suspend fun clearWorkStatus(): UserDto = ProtocolJson.decodeFromJsonElement(UserDto.serializer(), http.delete("/users/me/work-status"))

    // 组织 / 管理员（含加人分流）
    suspend fun admins(): OrgAdmins {
        val d = http.get("/org-admin/admins", AdminsDto.serializer(), emptyMap())
        // Each sub-admin becomes an OrgSubAdmin with its user id, department ids and perms. The
        // main admin ids pass through unchanged.
        return OrgAdmins(subs = d.subs.map { OrgSubAdmin(it.userId, it.deptIds, it.perms) }, mainIds = d.mainIds)
    }
    suspend fun createDept(parentId: Long, name: String): OrgAdminDept {
        val d = http.post("/org-admin/departments", buildJsonObject { put("name", JsonPrimitive(name)); put("parent_id", JsonPrimitive(parentId)) }, DepartmentDto.serializer(), auth = true)
        return OrgAdminDept(Department(d.deptId, d.parentId, d.name, d.path, d.sort, d.userCount), d.leaderIds)
    }
    suspend fun dept(deptId: Long): OrgAdminDept? {
        // The whole org snapshot is fetched and searched linearly for the id, so the cost grows
        // with org size. An unknown id gives null.
        val snap = http.get("/org/snapshot", OrgSnapshotDto.serializer(), emptyMap())
        return snap.departments.find { it.deptId == deptId }?.let { OrgAdminDept(Department(it.deptId, it.parentId, it.name, it.path, it.sort, it.userCount), it.leaderIds) }
    }
    suspend fun addMember(req: OrgNewMember): OrgAddResult {
        val body = buildJsonObject {
            put("name", JsonPrimitive(req.name)); put("phone", JsonPrimitive(req.phone)); put("main_dept_id", JsonPrimitive(req.mainDeptId))
            put("dept_ids", JsonArray(req.deptIds.map { JsonPrimitive(it) }))
            // A null password leaves the key out entirely rather than sending a JSON null.
            req.password?.let { put("password", JsonPrimitive(it)) }
        }
        val el = http.post("/org-admin/users", body, JsonElement.serializer(), auth = true)
        // The reply has two possible shapes, so it is kept untyped until the "invited" flag picks
        // a decoder. A non-object reply, or a flag that is missing, non-boolean or false, is
        // treated as a created user.
        val invited = (el as? JsonObject)?.get("invited") as? JsonPrimitive
        return if (invited?.booleanOrNull == true) {
            val invite = ProtocolJson.decodeFromJsonElement(InvitedDto.serializer(), el).invite
                ?: throw IOException("invited without invite")
            OrgAddResult.Invited(invite.toModel())
        } else {
            OrgAddResult.Created(toAdminUser(ProtocolJson.decodeFromJsonElement(UserDto.serializer(), el)))
        }
    }
    /**
     * The reply is decoded as the join invite and converted to its model form.
     */
    suspend fun cancelInvite(id: Long) = http.post("/org-admin/join-invites/$id/cancel", body = null, JoinInviteDto.serializer(), auth = true).toModel()

    // 会话位置共享
    suspend fun current(convId: Long) = http.get("/conversations/$convId/location-share", ConversationLocationShare.serializer(), emptyMap()).share

    // Drive
    suspend fun changes(sinceId: Long): DriveChanges = http.get("/drive/nodes/$sinceId/changes", DriveChanges.serializer(), emptyMap())
    suspend fun deleteVersion(nodeId: Long, versionId: Long) {
        // The reply body is ignored.
        http.delete("/drive/nodes/$nodeId/versions/$versionId")
    }
    suspend fun createFolder(parentId: Long, name: String, clientReqId: String): DriveNode =
        http.post("/drive/folders", buildJsonObject { put("client_req_id", JsonPrimitive(clientReqId)); put("parent_id", JsonPrimitive(parentId)); put("name", JsonPrimitive(name)) }, DriveNode.serializer(), auth = true)
    suspend fun copy(ids: List<Long>, target: Long, clientReqId: String): DriveResults =
        http.post("/drive/nodes/copy", buildJsonObject { put("client_req_id", JsonPrimitive(clientReqId)); put("node_ids", JsonArray(ids.map { JsonPrimitive(it) })); put("target_id", JsonPrimitive(target)) }, DriveResults.serializer(), auth = true)

    // Meeting join-request (cancel)
    suspend fun cancelJoinRequest(meetingId: Long) = http.post("/meetings/$meetingId/join-request/cancel", JsonObject(mutableMapOf()), MeetingOnly.serializer(), auth = true).meeting

    // Meeting host operations used by the meeting manager (meeting/MeetingManager.kt).
    suspend fun cancelJoin(meetingId: Long) = cancelJoinRequest(meetingId)

    suspend fun releaseSeat(meetingId: Long) = share(meetingId, false)

    suspend fun handleRequest(meetingId: Long, userId: Long, action: String) = memberAction(meetingId, userId, action)

    suspend fun stopShare(meetingId: Long, userId: Long) = memberAction(meetingId, userId, "stop_share")

    /** Host settings of a meeting: only the given values are sent. */
    suspend fun updateSettings(meetingId: Long, title: String?, muteOnJoin: Boolean?, allowUnmuteSelf: Boolean?, locked: Boolean?) =
        http.post(
            "/meetings/$meetingId/settings",
            buildJsonObject {
                title?.let { put("title", it) }
                muteOnJoin?.let { put("mute_on_join", it) }
                allowUnmuteSelf?.let { put("allow_unmute_self", it) }
                locked?.let { put("locked", it) }
            },
            MeetingOnly.serializer(),
            auth = true,
        ).meeting

    // ---- from AppApi.4.kt ----

    /** Looks up users by phone or by IM id; exactly one of the two must be given. */
    suspend fun lookup(phone: String?, imId: String?): List<LookupItem> {
        // If both values or neither is given, this throws IllegalArgumentException before any
        // request is made.
        require((phone != null) xor (imId != null)) { "phone or im_id" }
        val body = buildJsonObject {
            // Only the non-null identifier is written, so the body always holds exactly one key.
            phone?.let { put("phone", it) }
            imId?.let { put("im_id", it) }
        }
        // Uses the `items` list when present, else the single `user`; duplicate user ids are dropped.
        val r = http.post("/users/lookup", body, LookupResp.serializer(), auth = true)
        // For example, two items that share one userId give a single entry, the first one. An
        // empty items list with a null user gives an empty result.
        return (r.items.ifEmpty { listOfNotNull(r.user) }).distinctBy { it.userId }.map {
            val user: User = UserDto(
                it.userId, it.name, it.namePinyin, it.nameInitials, it.avatar, it.phone,
                it.mainDeptId, role = it.role, status = it.status, updatedAt = it.updatedAt, imId = it.imId, gender = it.gender,
                signature = it.signature, kind = it.kind, tenantId = it.tenantId, tenantName = it.tenantName, tenantKind = it.tenantKind, workStatus = it.workStatus,
            ).toModel()
            // The server's self flag is nullable, and both null and false map to false.
            LookupItem(user, self = it.self == true)
        }
    }

    suspend fun listWithSystemBots(): AppList {
        val r = http.get("/apps", AppListDto.serializer(), emptyMap())
        val apps = r.items.map { dto ->
            WorkbenchApp(
                appId = dto.appId, name = dto.name, icon = dto.icon,
                description = dto.description, category = dto.category,
                homepageUrl = dto.homepageUrl, scopes = dto.scopes,
                domainWhitelist = dto.domainWhitelist, badge = dto.badge,
                isFavorite = dto.isFavorite == 1,
                favoriteSort = dto.favoriteSort, sort = dto.sort,
                botUserId = dto.botUserId,
                menu = dto.menu.map { it.toModel() },
                pcHomepageUrl = dto.pcHomepageUrl,
            )
        }
        // The system and security bot id lists are passed through unchanged beside the mapped
        // apps.
        return AppList(apps, r.systemBotUserIds, r.securityBotUserIds)
    }

    // Uploads raw audio and returns the recognized text.
    suspend fun dictate(audio: ByteArray): String {
        // The bytes are sent as is with the audio/mp4 content type, and no conversion happens
        // here.
        val r = http.postBytes("/asr/dictate", audio, "audio/mp4", DictateApi.Resp.serializer())
        return r.text
    }

    suspend fun leftUsers(): List<OrgAdminUser> =
        http.get("/org-admin/left-users", OrgUsersDto.serializer(), emptyMap()).items.map { toAdminUser(it) }

    // The status filter is sent as a query parameter only when given.
    suspend fun joinInvites(statusFilter: Int?): List<OrgJoinInvite> {
        // For example, statusFilter 2 sends ?status=2, while null sends no query parameters.
        val p = if (statusFilter != null) mapOf("status" to statusFilter.toString()) else emptyMap()
        val r = http.get("/org-admin/join-invites", JoinInvitesDto.serializer(), p)
        return r.items.map { it.toModel() }
    }

    suspend fun eventMeeting(eventId: Long): CalendarMeetingResp =
        http.get("/calendar/events/$eventId/meeting", CalendarMeetingResp.serializer(), emptyMap())

    suspend fun getConversation(conversationId: Long): ServerConversation =
        http.get("/conversations/$conversationId", ServerConversation.serializer(), emptyMap())

    suspend fun enrollBegin(sms: Boolean): VerifyEnrollBegun {
        // Only two proof kinds exist here: true sends "sms" and false sends "password".
        val body = buildJsonObject { put("proof", if (sms) "sms" else "password") }
        val r = http.post("/verify/enroll/begin", body, VerifyEnrollBegunDto.serializer(), auth = true)
        return VerifyEnrollBegun(r.enrollId, r.nonce, r.retryAfter)
    }

    suspend fun enroll(enrollId: String, proof: VerifyProof, publicKey: String,
                       signature: String): String {
        val body = buildJsonObject {
            put("enroll_id", enrollId)
            putProof(proof)
            // The algorithm is always declared as es256, so the given key and signature are sent
            // under that label.
            put("alg", "es256")
            put("public_key", publicKey)
            put("signature", signature)
        }
        // Of the response, only the new key's id is returned.
        return http.post("/verify/enroll", body, VerifyKeyDto.serializer(), auth = true).keyId
    }

    // Heartbeat for a 1v1 call (classId 5) or, for any other classId, for a meeting.
    suspend fun heartbeat(id: Long) = when (classId) {
        5 -> http.post("/calls/$id/heartbeat", null, CallOnly.serializer(), auth = true).call
        else -> http.post("/meetings/$id/heartbeat", null, MeetingOnly.serializer(), auth = true).meeting
    }

    /**
     * Unlike heartbeat, this ignores classId and always posts to the meeting endpoint.
     */
    suspend fun end(id: Long) =
        http.post("/meetings/$id/end", null, MeetingOnly.serializer(), auth = true).meeting

    // Lists past meetings; the cursor is sent only when non-empty (empty = first page).
    suspend fun history(cursor: String): MeetingPage =
        http.get("/meetings", MeetingPage.serializer(), buildMap {
            put("scope", "history")
            if (cursor.isNotEmpty()) put("cursor", cursor)
        })

    suspend fun join(id: Long): CallWithRtc =
        http.post("/calls/$id/join", null, CallWithRtc.serializer(), auth = true)

    suspend fun hangup(id: Long, busy: Boolean): ServerCall {
        // A busy hangup sends the reason "busy", and any other hangup posts with no body.
        val body = if (busy) buildJsonObject { put("reason", "busy") } else null
        return http.post("/calls/$id/hangup", body, CallOnly.serializer(), auth = true).call
    }

    // ---- from AppApi.5.kt ----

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
        return OrgAdminMember(toAdminUser(d.user), d.manageable, OrgAdminRole.of(d.admin))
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
            // Each item carries its name and size, all under the single parent_id.
            putJsonArray("items") { items.forEach { addJsonObject { put("name", it.name); put("size", it.size) } } }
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

    // ---- from AppApi.6.kt ----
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

    // ---- members its callers use beyond the recovered copies ----

    /** The user behind a person QR code: GET /users/qrcode/{code} → `{user}`. */
    suspend fun userByQr(code: String): UserDto =
        http.get("/users/qrcode/$code", UserQrResp.serializer()).user

    /** Edits my profile; only the fields that are set are sent. Returns the updated user. */
    suspend fun updateMe(edit: ProfileEdit): UserDto =
        http.put(
            "/users/me",
            buildJsonObject {
                edit.avatar?.let { put("avatar", it) }
                edit.name?.let { put("name", it) }
                edit.gender?.let { put("gender", it) }
                edit.signature?.let { put("signature", it) }
                edit.email?.let { put("email", it) }
                edit.tel?.let { put("tel", it) }
            },
            UserDto.serializer(),
        )

    /** Text of a voice message: POST /messages/transcribe `{cid, msg_seq}`. */
    suspend fun transcribe(cid: Long, msgSeq: Long): String =
        http.post(
            "/messages/transcribe",
            buildJsonObject { put("cid", cid); put("msg_seq", msgSeq) },
            TranscribeApi.Resp.serializer(),
            auth = true,
        ).text

    /** A drive file's versions, newest first as the server lists them. */
    suspend fun versions(nodeId: Long): DriveVersions =
        http.get("/drive/nodes/$nodeId/versions", DriveVersions.serializer())

    /** A group with its conversation: GET /groups/{id}. */
    suspend fun groupInfo(groupId: Long): CreatedGroup =
        http.get("/groups/$groupId", CreatedGroup.serializer())

    /** Cross-tenant links of my tenant: GET /tenant-links. */
    suspend fun tenantLinks(): List<TenantLinkDto> =
        http.get("/tenant-links", Items.serializer(TenantLinkDto.serializer())).items

    /** Moves a sticker to the front of my list. */
    suspend fun top(stickerId: Long) {
        http.postNoContent("/stickers/$stickerId/top", JsonObject(emptyMap()))
    }

    /** Renames, moves or sets the leaders of a department; only the fields that are set are sent. */
    suspend fun updateDept(deptId: Long, patch: OrgDeptPatch): OrgAdminDept {
        val d = http.patch(
            "/org-admin/departments/$deptId",
            buildJsonObject {
                patch.name?.let { put("name", it) }
                patch.parentId?.let { put("parent_id", it) }
                patch.leaderIds?.let { ids -> put("leader_ids", JsonArray(ids.map { JsonPrimitive(it) })) }
            },
            DepartmentDto.serializer(),
        )
        return OrgAdminDept(Department(d.deptId, d.parentId, d.name, d.path, d.sort, d.userCount), d.leaderIds)
    }

    /** Makes a user main or sub admin (with departments and permissions), or none. */
    suspend fun saveAdminRole(userId: Long, role: OrgAdminRole, deptIds: List<Long>, perms: Collection<String>) {
        http.put(
            "/org-admin/admins/$userId",
            buildJsonObject {
                put("role", role.wire)
                put("dept_ids", JsonArray(deptIds.map { JsonPrimitive(it) }))
                put("perms", JsonArray(perms.map { JsonPrimitive(it) }))
            },
            JsonElement.serializer(),
        )
    }

    /** Clears every member's mute flag in a meeting. */
    suspend fun unmuteAll(meetingId: Long) =
        http.post("/meetings/$meetingId/unmute-all", JsonObject(emptyMap()), MeetingOnly.serializer(), true).meeting

    /** A web page's login request scanned from its QR code: what it asks to see. */
    suspend fun webLoginScan(appId: Long, code: String): WebLoginInfo =
        http.post("/web-login/scan", webLogin(appId, code), WebLoginInfo.serializer(), auth = true)

    suspend fun webLoginConfirm(appId: Long, code: String) {
        http.postNoContent("/web-login/confirm", webLogin(appId, code))
    }

    suspend fun webLoginCancel(appId: Long, code: String) {
        http.postNoContent("/web-login/cancel", webLogin(appId, code))
    }

    private fun webLogin(appId: Long, code: String) = buildJsonObject { put("app_id", appId); put("code", code) }
}
