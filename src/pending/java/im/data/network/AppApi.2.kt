/*
 * Wraps REST endpoints for calls, blocks, friends, groups, account tags, feedback, meetings,
 * announcements, drive ACLs and cards. Each method builds a JSON body or query map, passes it to
 * http.get, post or delete with a response serializer, and unwraps the decoded result. classId
 * only matters in list() and active(), where it picks the endpoint. The companion helpers build
 * request bodies for location fixes and verification proofs without an instance.
 */
package im.data.network

import im.core.model.Friend
import im.core.model.VerifyProof
import im.core.protocol.CardActionResp
import im.core.protocol.CreatedGroup
import im.core.protocol.DriveAcl
import im.core.protocol.MeetingOnly
import im.core.protocol.MeetingPage
import im.core.protocol.ServerCall
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// One instance serves one API group; classId selects it where members are shared (3 = blocks, 5 = calls).
class AppApi(@JvmField val http: ImHttp, @JvmField val classId: Int) {

    /**
     * Sends the ids as a JSON array under user_ids and returns only the call field of the decoded
     * CallOnly.
     */
    suspend fun invite(callId: Long, userIds: List<Long>) =
        http.post(
            "/calls/$callId/invite",
            buildJsonObject {
                put("user_ids", JsonArray(userIds.map { JsonPrimitive(it) }))
            },
            CallOnly.serializer(),
            true,
        ).call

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
     * Returns only the meeting field of the decoded MeetingOnly wrapper.
     */
    suspend fun get(meetingId: Long) =
        http.get("/meetings/$meetingId", MeetingOnly.serializer(), emptyMap()).meeting

    /**
     * The app_id filter is added only for a positive appId, so 0 or a negative value lists
     * announcements unfiltered.
     */
    suspend fun list(appId: Long) =
        http.get(
            "/announcements",
            Items.serializer(AnnouncementDto.serializer()),
            if (appId > 0L) mapOf("app_id" to appId.toString()) else emptyMap(),
        ).items.map { it.toModel() }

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

        @JvmStatic
        fun putProof(builder: JsonObjectBuilder, proof: VerifyProof) {
            // Adds either code or password to the caller's builder, leaving its other keys in
            // place.
            when (proof) {
                is VerifyProof.Sms -> builder.put("code", proof.code)
                is VerifyProof.Password -> builder.put("password", proof.password)
            }
        }
    }
}
