/*
 * Wraps an ImHttp client in suspend calls to the server's REST endpoints, turning each response
 * DTO into an app model or returning the protocol type as it comes. Requests go one way: POSTs
 * carry a JSON body built with buildJsonObject and pass auth = true, while GETs pass a query map.
 * The classId field is the only shared state, and it decides whether heartbeat goes to the call or
 * the meeting endpoint. Key enrollment takes two calls in order: enrollBegin returns the enrollId
 * that enroll must then send along with the proof, public key and signature.
 */
package im.data.network

import im.app.ui.theme.Im
import im.core.model.User
import im.core.model.VerifyEnrollBegun
import im.core.model.VerifyProof
import im.core.model.WorkbenchApp
import im.core.protocol.CalendarMeetingResp
import im.core.protocol.MeetingOnly
import im.core.protocol.MeetingPage
import im.core.protocol.ServerConversation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * HTTP endpoints for user lookup, workbench apps, org-admin lists, dictation,
 * calendar meetings, conversations, verification keys, calls and meetings.
 */
class AppApi(val classId: Int, val http: ImHttp) {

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
                it.mainDeptId, it.role, it.status, it.updatedAt, it.imId, it.gender,
                it.signature, it.kind, it.tenantId, it.tenantName, it.tenantKind, it.workStatus,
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

    suspend fun leftUsers(): List<AdminUser> =
        http.get("/org-admin/left-users", OrgUsersDto.serializer(), emptyMap()).items.map { Im.toAdminUser(it) }

    // The status filter is sent as a query parameter only when given.
    suspend fun joinInvites(statusFilter: Int?): List<JoinInvite> {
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

    suspend fun hangup(id: Long, busy: Boolean): Call {
        // A busy hangup sends the reason "busy", and any other hangup posts with no body.
        val body = if (busy) buildJsonObject { put("reason", "busy") } else null
        return http.post("/calls/$id/hangup", body, CallOnly.serializer(), auth = true).call
    }
}
