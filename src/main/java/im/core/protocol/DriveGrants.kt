/*
 * Serializable wrapper for a grant list; a missing items field decodes as empty.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveGrants(
    val items: List<DriveGrant> = emptyList()
)
