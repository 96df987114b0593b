package im.core.model

/** One tenant identity of the account. */
data class AccountIdentity(
    val user: User,
    val tenantName: String,
    val tenantKind: Int,
    val usable: Boolean,
    val unread: Long,
    val tenantNo: String,
)
