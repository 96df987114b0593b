/*
 * Holds a video's duration in ms, pixel size, bitrate, byte size, codec and frame rate.
 */
package im.core.presentation

data class VideoProbe(
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val bitrate: Long,
    val sizeBytes: Long,
    val videoCodec: String,
    val frameRate: Float,
)
