/*
 * Holds one tenant link; data-class equality compares every field.
 */
package im.data.room

data class TenantLinkEntity(
    val linkId: Long,
    val tenantId: Long,
    val tenantName: String,
    val tenantKind: Int,
    val direction: String,
    val memberIds: String,
    val updatedAt: Long,
)
