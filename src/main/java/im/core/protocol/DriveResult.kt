/*
 * A serializable per-node outcome that requires nodeId; ok defaults to false and node defaults to
 * null when absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveResult(
  val nodeId: Long,
  val ok: Boolean = false,
  val code: Int = 0,
  val node: DriveNode? = null,
)
