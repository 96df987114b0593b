/*
 * Serializable change record where only op is required; other fields have defaults.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveChange(
    val op: String,
    val nodeId: Long = 0,
    val name: String = "",
    val userId: Long = 0,
    val at: Long = 0,
)
