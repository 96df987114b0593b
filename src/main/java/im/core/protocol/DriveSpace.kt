/*
 * Serializable space record in which spaceId, kind and rootId must be present when decoding, while
 * the other fields fall back to defaults.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveSpace(
    val spaceId: Long,
    val kind: Int,
    val name: String = "",
    val rootId: Long,
    val role: Int = 0,
    val quota: Long = 0,
    val used: Long = 0,
    val status: Int = 1,
)
