package im.core.model

/**
 * 租户连接（Tenant Connection）展示模型。
 */
data class TenantLink(
    val linkId: Long,
    val tenantId: Long,
    val tenantName: String,
    val tenantKind: Int,
    val direction: String,
    val memberIds: List<Long>,
    val updatedAt: Long,
)
