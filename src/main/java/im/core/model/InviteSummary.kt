/*
 * A summary of one invite: tenant, admin, inviter, expiry and whether a certificate is required.
 */
package im.core.model

data class InviteSummary(
    val inviteId: Long,
    val tenantName: String,
    val tenantKind: Int,
    val adminName: String,
    val inviterName: String,
    val inviterAppName: String,
    val expireAt: Long,
    val certRequired: Boolean
)
