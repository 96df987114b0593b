/*
 * Serializable record pairing a subject type and id with a role; grantedBy is optional when
 * decoding.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveGrant(
    val subjectType: Int,
    val subjectId: Long,
    val role: Int,
    val grantedBy: Long = 0L
)
