/*
 * Checks a file's image header without decoding pixels.
 */
package im.app.media

import android.graphics.BitmapFactory
import java.io.File

/** 判断内容是否为真实图片（非视频、非坏文件）。 */
internal fun isGalleryImage(file: File): Boolean {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Decode failures are swallowed, and the bounds stay unset, so the check below yields false.
    runCatching { BitmapFactory.decodeFile(file.path, options) }
    return options.outWidth > 0 && options.outHeight > 0 &&
        options.outMimeType?.lowercase() in setOf("image/jpeg", "image/png", "image/gif", "image/webp")
}
