/*
 * A serializable preview record whose fields all have defaults, so any missing keys decode as
 * empty strings or zero.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DrivePreview(
  val status: String = "",
  val kind: String = "",
  val signedUrl: String = "",
  val expiresAt: Long = 0,
)
