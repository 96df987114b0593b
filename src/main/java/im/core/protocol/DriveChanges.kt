/*
 * Serializable wrapper for a list of changes; a missing list decodes as empty.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveChanges(
    val items: List<DriveChange> = emptyList(),
)
