/*
 * Wraps a required ServerCall with a device id that decodes as empty when absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CallUpdatedPayload(
    val call: ServerCall,
    val deviceId: String = "",
)
