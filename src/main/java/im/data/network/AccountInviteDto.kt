/*
 * Serializable invite record in which every field has a default, so kotlinx.serialization decodes
 * payloads that omit any of these fields.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountInviteDto(
    val kind: String = "",
    val inviteId: Long = 0,
    val tenantName: String = "",
    val tenantKind: Int = 1,
    val name: String = "",
    val adminName: String = "",
    val inviterName: String = "",
    val inviterAppName: String = "",
    val expireAt: Long = 0,
    val createdAt: Long = 0,
    val certRequired: Boolean = false,
)
