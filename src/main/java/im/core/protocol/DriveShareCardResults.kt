/*
 * Serializable wrapper around a list of DriveShareCardResult entries; a missing list decodes as
 * empty.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveShareCardResults(
    val results: List<DriveShareCardResult> = emptyList(),
)
