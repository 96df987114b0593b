/*
 * Turns a content URI into an image file inside containerDir, either as an unchanged byte copy or
 * as a downscaled JPEG, and reports its path, byte length and displayed dimensions. A bounds-only
 * decode runs first to reject unreadable formats and to size the sampling. rotationOf supplies the
 * orientation that either swaps the reported dimensions or rotates the pixels. The stream is
 * reopened for every later read because each one is consumed.
 */
package im.app.media

import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.util.UUID

/** 准备容器图片：不压缩时复制原始字节进容器目录，压缩时缩放为长边 ≤ 1920 的 JPEG */
internal suspend fun MediaFiles.prepareContainerImage(uri: Uri, compress: Boolean): PreparedImage {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    (resolver.openInputStream(uri) ?: throw MediaException("无法读取图片"))
        .use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw MediaException("不支持的图片格式")
    val rotation = rotationOf(uri)
    if (!compress) {
        // 不压缩：复制原始字节（保留格式），旋转 90°/270° 时交换宽高
        val mime = resolver.getType(uri) ?: ""
        val fileName = "${UUID.randomUUID()}.${imageExt(mime, displayName(uri))}"
        val dest = File(containerDir, fileName)
        resolver.openInputStream(uri)?.use { input ->
            dest.outputStream().use { input.copyTo(it) }
        } ?: throw MediaException("无法读取图片")
        val swapDims = rotation == 90f || rotation == 270f
        return PreparedImage(
            dest.path,
            if (swapDims) bounds.outHeight else bounds.outWidth,
            if (swapDims) bounds.outWidth else bounds.outHeight,
            dest.length(),
            false,
        )
    }
    // 压缩：按 2 的幂采样解码，旋转后长边缩到 ≤ 1920
    var sample = 1
    var maxEdge = maxOf(bounds.outWidth, bounds.outHeight)
    // The loop stops at the largest power of two that keeps the decoded edge at or above 1920. For
    // example, a 5000 px edge gives 2500 ≥ 1920, so sample becomes 2; 1250 then fails the test,
    // and scaleDown trims the decoded 2500 px to 1920.
    while (maxEdge / (sample * 2) >= 1920) sample *= 2
    val decoded = resolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw MediaException("无法读取图片")
    val oriented = MediaFiles.rotate(decoded, rotation)
    val scaled = VideoCache.scaleDown(oriented, 1920)
    val dest = File(containerDir, "${UUID.randomUUID()}.jpg")
    VideoCache.writeJpeg(scaled, dest)
    val result = PreparedImage(dest.path, scaled.width, scaled.height, dest.length(), false)
    // scaleDown can return its input bitmap, so recycling scaled only when it is a separate object
    // keeps oriented from being recycled twice.
    if (scaled !== oriented) scaled.recycle()
    oriented.recycle()
    return result
}
