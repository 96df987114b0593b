/*
 * Describes one media item: its bucket, width and height, size, MIME type, orientation and date
 * added; by default it is not a video and has zero duration.
 */
package im.core.presentation

data class AlbumImage(
    val id: Long,
    val bucketId: Long,
    val bucketName: String,
    val width: Int,
    val height: Int,
    val size: Long,
    val mime: String,
    val orientation: Int = 0,
    val dateAdded: Long,
    val video: Boolean = false,
    val durationMs: Long = 0
)
