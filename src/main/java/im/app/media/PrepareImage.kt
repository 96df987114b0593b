/*
 * Prepares an image attachment in mediaDir. It either copies the original, re-encodes HEIF as a
 * quality-95 JPEG, or compresses, and every JPEG it writes gets a 400 px thumbnail stored at path
 * + ".thumb.jpg". Bounds, MIME type, display name and provider size are read first, and together
 * they choose the branch. Each successful branch returns early. A failed copy, a failed HEIF
 * decode or an oversized transcode falls through to the shared compression block at the end.
 */
package im.app.media

import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID

/**
 * 准备图片附件。
 *
 * - 原图：大小在 20 MB 以内时，HEIF 转为长边 ≤ 4096 的 q95 JPEG，其他格式直接复制原文件；
 *   超限、大小未知或处理失败时走压缩。
 * - 非原图：非 HEIF 的 GIF/WebP，或长边 ≤ 1920 且不超过 2 MB 的图片直接复制原文件。
 * - 其余情况压缩为长边 ≤ 1920 的 JPEG，并生成 400 px 缩略图。
 */
internal suspend fun MediaFiles.prepareImage(uri: Uri, original: Boolean): PreparedImage {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    (resolver.openInputStream(uri) ?: throw MediaException("无法读取图片"))
        .use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw MediaException("不支持的图片格式")
    val mime = resolver.getType(uri) ?: ""
    val name = displayName(uri)
    // 大小未知时记为 0
    val size = context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else 0L }
        ?: 0L
    if (original) {
        // 原图：20 MB 以内的 HEIF 转 JPEG，其他格式直接复制；超限或大小未知则走压缩
        val plan = if (size in 1..20_971_520L) {
            if (isHeif(mime, name)) OriginalPlan.TO_JPEG else OriginalPlan.KEEP
        } else {
            OriginalPlan.COMPRESS
        }
        when (plan) {
            OriginalPlan.KEEP ->
                copyOriginalImage(uri, mime, name, bounds.outWidth, bounds.outHeight)?.let { return it }
            OriginalPlan.TO_JPEG -> {
                var sample = 1
                // Sampling here aims at a 4096 edge. For example, 9000 px gives 4500 ≥ 4096, so
                // sample becomes 2; 2250 stops the loop, and scaleDown trims the decoded 4500 px
                // to 4096.
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 4096) sample *= 2
                val decoded = context.contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sample })
                }
                if (decoded != null) {
                    val scaled = VideoCache.scaleDown(decoded, 4096)
                    if (scaled !== decoded) decoded.recycle()
                    val oriented = MediaFiles.rotate(scaled, rotationOf(uri))
                    val image = File(mediaDir, "${UUID.randomUUID()}.jpg")
                    VideoCache.writeJpeg(oriented, image, 95)
                    // The 20 MB limit is checked again on the written JPEG, because its size is
                    // only known after encoding.
                    if (image.length() <= 20_971_520L) {
                        val thumb = VideoCache.scaleDown(oriented, 400)
                        VideoCache.writeJpeg(thumb, File(image.path + ".thumb.jpg"))
                        val result = PreparedImage(image.path, oriented.width, oriented.height, image.length(), false)
                        if (thumb !== oriented) thumb.recycle()
                        oriented.recycle()
                        return result
                    }
                    // 转码后仍超限：丢弃，走压缩
                    image.delete()
                    oriented.recycle()
                }
            }
            // 落到底部压缩路径
            OriginalPlan.COMPRESS -> Unit
        }
    } else {
        // 非原图：非 HEIF 的动图格式或小图直接复制原文件
        if (!isHeif(mime, name)) {
            val ext = imageExt(mime, name)
            // GIF and WebP are copied regardless of dimensions or size. Other formats are copied
            // only when the size is known, the long edge is at most 1920 and the file is at most 2
            // MB.
            if (ext == "gif" || ext == "webp" ||
                (bounds.outWidth > 0 && bounds.outHeight > 0 && size > 0 &&
                    maxOf(bounds.outWidth, bounds.outHeight) <= 1920 && size <= 2_097_152L)
            ) {
                copyOriginalImage(uri, mime, name, bounds.outWidth, bounds.outHeight)?.let { return it }
            }
        }
    }
    // 压缩：按 2 的幂采样解码，再长边缩到 ≤ 1920，另存 400 px 缩略图
    var sample = 1
    val maxEdge = maxOf(bounds.outWidth, bounds.outHeight)
    // This uses the same power-of-two rule as the container version. For example, a 4000 px edge
    // decodes at sample 2 (2000 px) and is then scaled to 1920.
    while (maxEdge / (sample * 2) >= 1920) sample *= 2
    val decoded = resolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw MediaException("无法读取图片")
    // Scaling happens before rotation here, the reverse of the container path. Because of that,
    // only decoded needs recycling at this point.
    val scaled = VideoCache.scaleDown(decoded, 1920)
    if (scaled !== decoded) decoded.recycle()
    val oriented = MediaFiles.rotate(scaled, rotationOf(uri))
    val image = File(mediaDir, "${UUID.randomUUID()}.jpg")
    VideoCache.writeJpeg(oriented, image)
    val thumb = VideoCache.scaleDown(oriented, 400)
    VideoCache.writeJpeg(thumb, File(image.path + ".thumb.jpg"))
    // The last argument echoes the caller's original flag, so a fallback from the original branch
    // still reports true. The TO_JPEG path, by contrast, passes false.
    val result = PreparedImage(image.path, oriented.width, oriented.height, image.length(), original)
    if (thumb !== oriented) thumb.recycle()
    oriented.recycle()
    return result
}

/** How an original image is kept: copied as is, turned into JPEG, or compressed. */
internal enum class OriginalPlan { KEEP, TO_JPEG, COMPRESS }
