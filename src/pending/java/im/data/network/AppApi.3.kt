/*
 * Wraps the app's HTTP endpoints for verification, message paging, work status, org
 * administration, location sharing, drive and meetings as suspend calls on one shared ImHttp
 * client. Most methods build a JSON body with buildJsonObject, send it with a serializer for the
 * reply, and copy the decoded DTO fields into core model types. No state is kept between calls
 * beyond the client itself. confirmDevice takes a nonce and key id of the kind that begin returns.
 */
package im.data.network

import im.app.ui.theme.Im
import im.core.model.Department
import im.core.model.OrgAddResult
import im.core.model.OrgAdminDept
import im.core.model.OrgAdmins
import im.core.model.OrgNewMember
import im.core.model.OrgSubAdmin
import im.core.model.VerifyBegun
import im.core.protocol.ConversationLocationShare
import im.core.protocol.DriveChanges
import im.core.protocol.DriveNode
import im.core.protocol.DriveResults
import im.core.protocol.MeetingOnly
import im.core.protocol.ProtocolJson
import im.core.sync.MessagePage

import java.io.IOException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject

class AppApi(@JvmField val http: ImHttp) {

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
    suspend fun before(convId: Long, beforeSeq: Long, limit: Int): MessagePage {
        // Both paging values travel as query strings. For example, beforeSeq 500 and limit 50
        // become before_seq=500 and limit=50.
        val d = http.get("/conversations/$convId/messages", MessagePageDto.serializer(), mapOf("before_seq" to beforeSeq.toString(), "limit" to limit.toString()))
        return MessagePage(d.retainedFromSeq, d.items)
    }

    // 用户工作状态
    suspend fun clearWorkStatus(): UserDto = ProtocolJson.decodeFromJsonElement(UserDto.serializer(), http.delete("/users/me/work-status"))

    // 组织 / 管理员（含加人分流）
    suspend fun admins(): OrgAdmins {
        val d = http.get("/org-admin/admins", AdminsDto.serializer(), emptyMap())
        // Each sub-admin becomes an OrgSubAdmin with its user id, department ids and perms. The
        // main admin ids pass through unchanged.
        return OrgAdmins(d.subs.map { OrgSubAdmin(it.userId, it.deptIds, it.perms) }, d.mainIds)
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
            OrgAddResult.Created(Im.toAdminUser(ProtocolJson.decodeFromJsonElement(UserDto.serializer(), el)))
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
}
