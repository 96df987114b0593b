/*
 * Holds a serializable summary of one invite; every field has a default, so decoding tolerates
 * absent keys.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class InviteSummaryDto(
    val inviteId: Long = 0,
    val tenantName: String = "",
    val tenantKind: Int = 1,
    val adminName: String = "",
    val inviterName: String = "",
    val inviterAppName: String = "",
    val expireAt: Long = 0,
    val certRequired: Boolean = false
)
