/*
 * Serializable call record; every field has a default, so decoding tolerates absent keys.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CallContent(
    val callId: Long = 0L,
    val media: String = "audio",
    val result: String = "",
    val durationMs: Long = 0L,
)
