/*
 * Serializable member entry; only userId is required when decoding.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LocationShareMember(
    val userId: Long,
    val tenantId: Long = 0,
    val joinedAt: Long = 0,
)
