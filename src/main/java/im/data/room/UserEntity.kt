/*
 * Converts a stored user record into the core User model, copying every field unchanged except
 * workStatus, whose JSON text becomes a WorkStatus or null.
 */
package im.data.room

import im.core.model.User
import im.core.model.WorkStatus
import org.json.JSONObject

data class UserEntity(
    val userId: Long,
    val name: String,
    val namePinyin: String,
    val nameInitials: String,
    val avatar: String,
    val phone: String,
    val mainDeptId: Long,
    val status: Int,
    val role: Int,
    val updatedAt: Long,
    val imId: String,
    val gender: Int,
    val signature: String,
    val email: String,
    val tel: String,
    val kind: Int,
    val tenantId: Long,
    val tenantName: String,
    val tenantKind: Int,
    // 工作状态 JSON 串（如 {"kind":"out","text":"...","expire_at":...}），
    // 空串代表无状态；解析见 toModel()。
    val workStatus: String,
) {
    fun toModel(): User {
        // 解析失败或 text 为空时视为无工作状态
        val parsedWorkStatus = if (workStatus.isEmpty()) {
            null
        } else {
            // Malformed JSON makes the JSONObject constructor throw; runCatching turns that into
            // null rather than failing the whole conversion.
            runCatching {
                val json = JSONObject(workStatus)
                // The opt getters never throw on absent keys: missing "kind" or "text" yields an
                // empty string and missing "expire_at" yields 0, so {"kind":"out"} parses but then
                // becomes null because its text is empty.
                val statusKind = json.optString("kind")
                val statusText = json.optString("text")
                val expireAt = json.optLong("expire_at")
                // Arguments are positional, so expireAt, kind and text must stay in this order.
                WorkStatus(expireAt, statusKind, statusText)
            }.getOrNull()?.takeIf { it.text.isNotEmpty() }
        }
        return User(
            userId = userId,
            name = name,
            namePinyin = namePinyin,
            nameInitials = nameInitials,
            avatar = avatar,
            phone = phone,
            mainDeptId = mainDeptId,
            status = status,
            updatedAt = updatedAt,
            role = role,
            imId = imId,
            gender = gender,
            signature = signature,
            email = email,
            tel = tel,
            kind = kind,
            tenantId = tenantId,
            tenantName = tenantName,
            tenantKind = tenantKind,
            workStatus = parsedWorkStatus,
        )
    }

    companion object {
        /** The row for [u]; the work status is kept as the JSON that toModel reads back. */
        fun fromModel(u: User) = UserEntity(
            u.userId, u.name, u.namePinyin, u.nameInitials, u.avatar, u.phone, u.mainDeptId, u.status, u.role,
            u.updatedAt, u.imId, u.gender, u.signature, u.email, u.tel, u.kind, u.tenantId, u.tenantName,
            u.tenantKind,
            u.workStatus?.let {
                JSONObject().put("kind", it.kind).put("text", it.text).put("expire_at", it.expireAt).toString()
            }.orEmpty(),
        )
    }
}
