package im.app.media

import android.database.Cursor
import im.core.presentation.AlbumImage

/**
 * 读取系统媒体库（MediaStore）中的图片和视频。
 */
internal object MediaStoreImages {
    /** One image row of the query in [load]: id, bucket, size, MIME, orientation and date. */
    fun imageRow(c: Cursor): AlbumImage = AlbumImage(
        id = c.getLong(0), bucketId = c.getLong(1), bucketName = c.getString(2).orEmpty(),
        width = c.getInt(3), height = c.getInt(4), size = c.getLong(5), mime = c.getString(6).orEmpty(),
        orientation = c.getInt(7), dateAdded = c.getLong(8),
    )

    /** One video row of the query in [load]; the duration stands where images have the orientation. */
    fun videoRow(c: Cursor): AlbumImage = AlbumImage(
        id = c.getLong(0), bucketId = c.getLong(1), bucketName = c.getString(2).orEmpty(),
        width = c.getInt(3), height = c.getInt(4), size = c.getLong(5), mime = c.getString(6).orEmpty(),
        dateAdded = c.getLong(8), video = true, durationMs = c.getLong(7),
    )
}
