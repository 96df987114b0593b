package im.data.network

import kotlinx.serialization.Serializable

/** 组织用户列表 */
@Serializable
data class OrgUsersDto(val items: List<UserDto> = emptyList())
