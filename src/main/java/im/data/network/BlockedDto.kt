/*
 * Decodes a blocked-user entry, with a null user and zero createdAt when absent.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class BlockedDto(
    val user: UserDto? = null,
    val createdAt: Long = 0L,
)
