package im.core.model

/** An invite addressed to the account. */
data class AccountInvite(
    val kind: String,
    val id: Long,
    val tenantName: String,
    val tenantKind: Int,
    val inviterName: String,
    val inviterAppName: String,
    val name: String,
    val expireAt: Long,
    val createdAt: Long,
    val certRequired: Boolean,
)
