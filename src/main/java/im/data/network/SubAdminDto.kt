package im.data.network

import kotlinx.serialization.Serializable

/** 子管理员 */
@Serializable
data class SubAdminDto(
    val userId: Long,
    val deptIds: List<Long> = emptyList(),
    val perms: List<String> = emptyList(),
)
