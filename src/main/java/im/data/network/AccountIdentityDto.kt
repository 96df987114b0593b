/*
 * Serializable tenant identity; missing keys decode to a null user, empty strings, kind 1, usable
 * and zero unread.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountIdentityDto(
    val user: UserDto? = null,
    val tenantName: String = "",
    val tenantKind: Int = 1,
    val tenantNo: String = "",
    val usable: Boolean = true,
    val unread: Long = 0,
)
