package im.data.network

import kotlinx.serialization.Serializable

/**
 * 按用户查询返回的单个用户。
 *
 * 除 [userId] 外的字段都可缺省，缺省时取下面声明的默认值。
 */
@Serializable
data class LookupUserDto(
    val userId: Long,
    val name: String = "",
    val namePinyin: String = "",
    val nameInitials: String = "",
    val avatar: String = "",
    val phone: String = "",
    val mainDeptId: Long = 0,
    val role: Int = 1,
    val status: Int = 1,
    val updatedAt: Long = 0,
    val imId: String = "",
    val gender: Int = 0,
    val signature: String = "",
    val kind: Int = 1,
    val tenantId: Long = 0,
    val tenantName: String = "",
    val tenantKind: Int = 1,
    val workStatus: WorkStatusDto? = null,
    val self: Boolean = false,
)
