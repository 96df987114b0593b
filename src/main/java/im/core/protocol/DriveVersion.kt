/*
 * Serializable drive version record; only versionId is required, and the other fields default when
 * absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveVersion(
    val versionId: Long,
    val size: Long = 0,
    val createdBy: Long = 0,
    val createdAt: Long = 0,
    val current: Boolean = false,
)
