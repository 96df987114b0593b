/*
 * Serializable list of DriveVersion entries; a missing items field decodes as empty.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveVersions(
    val items: List<DriveVersion> = emptyList(),
)
