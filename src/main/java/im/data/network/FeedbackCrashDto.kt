/*
 * Serializable crash payload; defaulted fields let decoding tolerate missing keys.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackCrashDto(
    val at: Long = 0,
    val text: String = "",
)
