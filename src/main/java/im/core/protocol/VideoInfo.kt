/*
 * Serializable video metadata whose fields all have defaults, so any of them may be omitted.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VideoInfo(
    val thumbUrl: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0
)
