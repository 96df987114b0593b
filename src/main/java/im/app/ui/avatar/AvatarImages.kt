/*
 * Reads an image from a content Uri into a bitmap, and crops a square region of a bitmap into a
 * JPEG file in the app cache. load decodes the image at a reduced sample size and turns it upright
 * from its EXIF orientation, giving a bitmap that can serve as crop's source. crop takes a
 * CropRect in that source's pixel coordinates. Both work on the IO dispatcher, and load throws
 * MediaException when the image can't be opened or decoded.
 */
package im.app.ui.avatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri

import im.app.media.MediaException
import im.core.presentation.CropRect

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AvatarImages {
    /**
     * Scales the rect.side square of source onto the output square, so a rect side of 1000 is
     * shrunk to 640 px. Each call writes a new randomly named file.
     */
    suspend fun crop(
        rect: CropRect,
        context: Context,
        source: Bitmap,
    ): File =
        withContext(Dispatchers.IO) {
            // Output is a square of at most 640 px, at least 1 px.
            val side = minOf(640, maxOf(1, rect.side))
            val result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            // JPEG has no alpha channel, so transparent source pixels and any part of srcRect
            // outside the source come out white.
            canvas.drawColor(Color.WHITE)
            val srcRect =
                Rect(
                    rect.left,
                    rect.top,
                    rect.left + rect.side,
                    rect.top + rect.side,
                )
            val dstRect =
                Rect(
                    0,
                    0,
                    side,
                    side,
                )
            val paint =
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

            canvas.drawBitmap(source, srcRect, dstRect, paint)
            val dir = File(context.cacheDir, "avatar")
            dir.mkdirs()
            val file = File(dir, UUID.randomUUID().toString() + ".jpg")
            FileOutputStream(file).use { out ->
                result.compress(Bitmap.CompressFormat.JPEG, 88, out)
            }
            // Only the written file is returned, so the bitmap's pixel memory is freed once
            // compression has finished.
            result.recycle()
            file
        }

    suspend fun load(
        context: Context,
        uri: Uri,
    ): Bitmap =
        withContext(Dispatchers.IO) {
            // The first pass reads only the dimensions, so no pixel memory is allocated.
            val bounds = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
            val boundsStream = context.contentResolver.openInputStream(uri)
                ?: throw MediaException("无法读取图片")
            boundsStream.use { stream ->
                BitmapFactory.decodeStream(stream, null, bounds)
            }
            // Non-positive dimensions mean the decoder did not recognise the data as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw MediaException("不支持的图片格式")
            }
            // Largest power-of-two subsampling that keeps the longer edge at 1600 px or more.
            var sampleSize = 1
            // For a 5000 px edge: 5000/2 = 2500 ≥ 1600, so the size becomes 2; 5000/4 = 1250 stops
            // the loop, giving a decode of about 2500 px.
            while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 1_600) {
                sampleSize *= 2
            }
            // The first stream was consumed and closed, so the Uri is opened again for the real
            // decode.
            val decodeStream = context.contentResolver.openInputStream(uri)
                ?: throw MediaException("无法读取图片")
            val decodeOptions =
                BitmapFactory.Options().also { options ->
                    options.inSampleSize = sampleSize
                }
            val fileBitmap =
                decodeStream.use { stream ->
                    BitmapFactory.decodeStream(stream, null, decodeOptions)
                } ?: throw MediaException("无法读取图片")
            // EXIF orientation; any failure to read it means no rotation.
            val rotateDegrees =
                runCatching {
                    // A third stream is opened for EXIF; if it is null, the result is null and
                    // falls back to 0.
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        when (
                            ExifInterface(stream).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL,
                            )
                        ) {
                            // Mirrored and transposed orientations fall to the else branch and get
                            // no rotation.
                            ExifInterface.ORIENTATION_ROTATE_90 -> 90F
                            ExifInterface.ORIENTATION_ROTATE_180 -> 180F
                            ExifInterface.ORIENTATION_ROTATE_270 -> 270F
                            else -> 0F
                        }
                    }
                }.getOrNull() ?: 0F
            if (rotateDegrees == 0F) {
                return@withContext fileBitmap
            }
            val matrix =
                Matrix().apply {
                    postRotate(rotateDegrees)
                }
            // With a filtered rotation matrix, createBitmap sizes the result to the rotated
            // bounds, so width and height swap at 90 and 270 degrees.
            val rotated =
                Bitmap.createBitmap(
                    fileBitmap,
                    0,
                    0,
                    fileBitmap.width,
                    fileBitmap.height,
                    matrix,
                    true,
                )
            // The check keeps the bitmap from being recycled if createBitmap hands back the same
            // instance.
            if (rotated != fileBitmap) {
                fileBitmap.recycle()
            }
            rotated
        }
}
