package im.data.network

import kotlinx.serialization.Serializable

/** 租户互联关系 */
@Serializable
data class TenantLinkDto(
    val linkId: Long,
    val tenantId: Long,
    val tenantName: String = "",
    val tenantKind: Int = 1,
    val direction: String = "down",
    val memberIds: List<Long> = emptyList(),
    val updatedAt: Long = 0,
)
