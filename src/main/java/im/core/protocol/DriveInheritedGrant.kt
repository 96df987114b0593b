/*
 * Serializable grant that also records the source node's id and name, both optional when decoding.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveInheritedGrant(
    val subjectType: Int,
    val subjectId: Long,
    val role: Int,
    val fromNodeId: Long = 0L,
    val fromName: String = ""
)
