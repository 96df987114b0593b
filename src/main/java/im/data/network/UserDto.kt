/*
 * Holds one user record in the form it is serialized with kotlinx.serialization and converts it
 * into the domain User model through toModel, which copies fields across and filters the work
 * status.
 */
package im.data.network

import im.core.model.User
import im.core.model.WorkStatus
import kotlinx.serialization.Serializable

/**
 * Only userId and name are required; absent fields take these defaults, so a payload with just
 * those two decodes with role 1, status 1 and empty deptIds.
 */
@Serializable
data class UserDto(
    val userId: Long,
    val name: String,
    val namePinyin: String = "",
    val nameInitials: String = "",
    val avatar: String = "",
    val phone: String = "",
    val mainDeptId: Long = 0L,
    val deptIds: List<Long> = emptyList(),
    val role: Int = 1,
    val status: Int = 1,
    val updatedAt: Long = 0L,
    val imId: String = "",
    val gender: Int = 0,
    val signature: String = "",
    val email: String = "",
    val tel: String = "",
    val imIdNextChangeAt: Long = 0L,
    val kind: Int = 1,
    val tenantId: Long = 0L,
    val tenantName: String = "",
    val tenantKind: Int = 1,
    val workStatus: WorkStatusDto? = null,
) {
    /**
     * Builds the domain User field by field.
     */
    fun toModel(): User = User(
        userId = userId, name = name, namePinyin = namePinyin, nameInitials = nameInitials,
        avatar = avatar, phone = phone, mainDeptId = mainDeptId,
        status = status, updatedAt = updatedAt,
        role = role, imId = imId, gender = gender,
        signature = signature, email = email, tel = tel,
        kind = kind, tenantId = tenantId, tenantName = tenantName, tenantKind = tenantKind,
        // A work status without text is treated as no status.
        workStatus = workStatus?.takeIf { it.text.isNotEmpty() }?.let {
            // A null workStatus also maps to null; otherwise expireAt, kind and text are copied
            // unchanged.
            WorkStatus(it.expireAt, it.kind, it.text)
        },
    )
}
