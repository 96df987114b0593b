/*
 * Lazily interleaves two album image iterators that are each already sorted by
 * CardUi.NEWEST_FIRST.
 */
package im.core.presentation

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MediaAlbums {
    /** Merges two newest-first image streams into one newest-first stream; on a tie the
        image from [a] leads. Both inputs are already sorted, so this streams them. */
    internal fun merge(
        a: Iterator<AlbumImage>, b: Iterator<AlbumImage>,
    ): Sequence<AlbumImage> = sequence {
        var x = if (a.hasNext()) a.next() else null
        var y = if (b.hasNext()) b.next() else null
        while (x != null || y != null) {
            // y is taken only when a is used up or x sorts strictly after y. When the compare
            // gives 0, x is kept, so a wins ties.
            val takeY = y != null && (x == null || CardUi.NEWEST_FIRST.compare(x, y) > 0)
            // Each iterator is advanced only after its current element has been yielded, so
            // reading happens as the sequence is consumed.
            if (takeY) { yield(y!!); y = if (b.hasNext()) b.next() else null }
            else { yield(x!!); x = if (a.hasNext()) a.next() else null }
        }
    }

    /** 相册里的图片（[withVideos] 时连同视频），新的在前。 */
    suspend fun load(context: Context, withVideos: Boolean): List<AlbumImage> = withContext(Dispatchers.IO) {
        val images = query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false)
        if (!withVideos) images
        else merge(images.iterator(), query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true).iterator()).toList()
    }

    private fun query(context: Context, uri: Uri, video: Boolean): List<AlbumImage> {
        val columns = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.ORIENTATION, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DURATION,
        )
        val out = ArrayList<AlbumImage>()
        context.contentResolver.query(uri, columns, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.MediaColumns._ID} DESC")?.use { c ->
            while (c.moveToNext()) {
                out.add(
                    AlbumImage(
                        id = c.getLong(0), bucketId = c.getLong(1), bucketName = c.getString(2).orEmpty(),
                        width = c.getInt(3), height = c.getInt(4), size = c.getLong(5), mime = c.getString(6).orEmpty(),
                        orientation = if (video) 0 else c.getInt(7), dateAdded = c.getLong(8),
                        video = video, durationMs = if (video) c.getLong(9) else 0L,
                    ),
                )
            }
        }
        return out
    }
}
