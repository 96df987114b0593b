package im.data.network

/**
 * 一条身份记录：用户与租户信息，以及可选的已保存会话。
 */
data class IdentityEntry(
    val userId: Long,
    val tenantName: String,
    val tenantKind: Int,
    val name: String,
    val avatar: String,
    val session: StoredSession?,
    val tenantNo: String,
)
