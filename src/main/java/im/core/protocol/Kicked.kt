/*
 * Decoded kick notice with reason, device type and timestamp, each defaulted.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Kicked(
    val reason: String = "",
    val deviceType: String = "",
    val ts: Long = 0L,
)
