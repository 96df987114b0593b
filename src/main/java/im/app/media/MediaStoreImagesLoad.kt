/*
 * Streams the device's images, and its videos when read access allows, as a growing list of
 * AlbumImage. Both cursors are sorted newest first and read lazily, and both are passed to
 * MediaAlbums.merge. Rows accumulate in one list, which is emitted as an early snapshot at 200
 * rows and again in full at the end.
 */
package im.app.media

import androidx.core.content.ContextCompat
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.provider.MediaStore
import im.core.model.ImLog
import im.core.presentation.AlbumImage
import im.core.presentation.MediaAlbums
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 流式加载：凑满前 200 条先 emit 一次，全部读完后再 emit 完整结果，不必等全量结果才首刷。
 */
internal fun MediaStoreImages.load(context: Context, withVideos: Boolean): Flow<List<AlbumImage>> = flow {
    var imageCursor: Cursor? = null
    var videoCursor: Cursor? = null
    try {
        val imageProjection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_ADDED)
        // A failed query is logged and leaves the cursor null, which simply contributes no rows.
        imageCursor = runCatching {
            context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, "${MediaStore.Images.Media.SIZE} > 0", null, "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC")
        }.onFailure { cause -> ImLog.sink.log('W', "MediaStoreImages", "query images failed", cause) }.getOrNull()

        // Videos are queried on Android 13+ with READ_MEDIA_VIDEO, on 14+ with only user-selected
        // access and no full image access, or below 13 with READ_EXTERNAL_STORAGE.
        if (withVideos && (
            (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
                ) ||
                (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                    ) ||
                (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    )
            )
        ) {
            val videoProjection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED)
            videoCursor = runCatching {
                context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, "${MediaStore.Video.Media.SIZE} > 0", null, "${MediaStore.Video.Media.DATE_ADDED} DESC, ${MediaStore.Video.Media._ID} DESC")
            }.onFailure { cause -> ImLog.sink.log('W', "MediaStoreImages", "query videos failed", cause) }.getOrNull()
        }

        // The capacity is the sum of both row counts, with negatives clamped to zero: 150 images
        // and 80 videos reserve 230 slots.
        val out = ArrayList<AlbumImage>((imageCursor?.count ?: 0).coerceAtLeast(0) + (videoCursor?.count ?: 0).coerceAtLeast(0))
        // 只在凑满前 200 条时提前 emit 一次
        var firstPageEmitted = false
        // Each row is read only when the next element is requested, and moveToNext consumes the
        // cursor, so each iterator can be walked only once.
        fun rows(cursor: Cursor?, read: (Cursor) -> AlbumImage): Iterator<AlbumImage> = iterator {
            if (cursor == null) return@iterator
            while (cursor.moveToNext()) {
                yield(read(cursor))
            }
        }
        // The early emission copies the list because out keeps growing. With exactly 200 rows, two
        // equal lists are emitted; with fewer than 200 rows, only the final one is emitted.
        for (image in MediaAlbums.merge(
            rows(imageCursor, MediaStoreImages::imageRow),
            rows(videoCursor, MediaStoreImages::videoRow),
        )) { out += image; if (!firstPageEmitted && out.size == 200) { firstPageEmitted = true; emit(out.toList()) } }
        // This final emission hands over out itself rather than a copy.
        emit(out)
    } finally {
        imageCursor?.close()
        videoCursor?.close()
    }
}
