package im.app.media

import java.io.File

/** A prepared local video file with its MIME type, duration, dimensions and size. */
internal data class PreparedVideo(
    val file: File,
    val mime: String,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val size: Long,
)
