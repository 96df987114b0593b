/*
 * A serializable wrapper for a batch of DriveResult entries that decodes to an empty list when
 * results is missing.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveResults(
  val results: List<DriveResult> = emptyList(),
)
