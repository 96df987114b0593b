/*
 * Builds thumbnails for the album picker from MediaStore entries: the platform thumbnail APIs
 * first, then a video frame or a subsampled full image, both aimed at THUMB_SIZE. MediaThumbFetcher
 * reports DataSource.DISK.
 */
package im.app.media

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import coil3.BitmapImage
import coil3.ImageLoader
import coil3.asImage
import coil3.decode.ByteBufferMetadata
import coil3.decode.DataSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.ImageFetchResult
import coil3.request.Options
import coil3.request.bitmapConfig
import coil3.size.Precision
import im.app.AppProcess
import im.app.media.MediaThumb
import im.core.model.ImLog
import java.nio.ByteBuffer
import kotlin.math.max
import okio.Buffer
import okio.buffer

// Edge length in pixels that media thumbnails are scaled towards.
private const val THUMB_SIZE = 320

/**
 * Builds a thumbnail from a MediaStore id; fetch yields null when every strategy fails.
 */
internal class MediaThumbFetcher(
    private val context: Context,
    private val thumb: MediaThumb,
) : Fetcher {
    override suspend fun fetch(): FetchResult? {
        val bitmap = run {
            // Video path: on Q and later it tries loadThumbnail, and on older releases the
            // MINI_KIND thumbnail; a failure or a null result falls through to extracting a frame.
            if (thumb.video){
                val uri: Uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, thumb.id)
                val size = Size(THUMB_SIZE, THUMB_SIZE)
                val resolver: ContentResolver = context.contentResolver
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        return@run resolver.loadThumbnail(uri, size, null)
                    } catch (e: Throwable) {
                        ImLog.sink.log('W', "MediaThumb", "video loadThumbnail failed ${thumb.id}", e)
                    }
                }
                else {
                    try {
                        val bitmap: Bitmap? =
                            MediaStore.Video.Thumbnails.getThumbnail(resolver, thumb.id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                        if (bitmap != null){
                            return@run bitmap
                        }
                    } catch (_: Throwable){}
                }
                // Fallback: decodes the sync frame nearest time 0 straight from the content uri.
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(context, uri)
                    val frame: Bitmap? = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    return@run if (frame != null) {
                        // For a 1920x1080 frame, scale = 320/1920 ≈ 0.167, which gives 320x180; a
                        // 200x100 frame gives scale 1.6 and is returned unchanged, so frames are
                        // never upscaled.
                        val scale: Float = THUMB_SIZE / Math.max(frame.width, frame.height).toFloat()
                        if (scale >= 1f) {
                            frame
                        } else {
                            // coerceAtLeast(1) keeps a very thin frame from rounding to zero,
                            // which createScaledBitmap rejects.
                            val width: Int = (frame.width * scale).toInt().coerceAtLeast(1)
                            val height: Int = (frame.height * scale).toInt().coerceAtLeast(1)
                            Bitmap.createScaledBitmap(frame, width, height, true)
                        }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    // The exception is logged and swallowed; control continues to the null return
                    // below.
                    ImLog.sink.log('W', "MediaThumb", "video frame failed ${thumb.id}", e)
                } finally {
                    // Release runs whether or not extraction succeeded, and its own errors are
                    // ignored so they cannot hide the result.
                    try {
                        retriever.release()
                    } catch (_: Throwable) {
                    }
                }

                return@run null
            }
            else{
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumb.id)
                val size = Size(THUMB_SIZE, THUMB_SIZE)
                val resolver = context.contentResolver
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // The Q+ thumbnail is returned without calling rotate, unlike the older
                        // mini thumbnail and the decoded image.
                        return@run resolver.loadThumbnail(uri, size, null)
                    } catch (e: Throwable) {
                        ImLog.sink.log('W', "MediaThumb", "loadThumbnail failed ${thumb.id}", e)
                    }
                } else {
                    val mini: Bitmap? = try {
                        MediaStore.Images.Thumbnails.getThumbnail(resolver, thumb.id, MediaStore.Images.Thumbnails.MINI_KIND, null)
                    } catch (_: Throwable) {
                        null
                    }
                    if (mini != null) {
                        return@run rotate(mini)
                    }
                }

                // First pass reads only the image dimensions, to choose a sample size.
                val opts = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // With inJustDecodeBounds only the dimensions are filled in; no bitmap is returned.
                resolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream, null, opts)
                }
                // If the stream could not be opened or the header was unreadable, the dimensions
                // are not positive and the method yields null.
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    var sampleSize = 1
                    // Doubles while the halved long edge still reaches THUMB_SIZE; for 4000x3000
                    // this gives 2, 4, 8 and stops at 8 (4000/16 = 250 < 320), decoding about
                    // 500x375.
                    while (max(opts.outWidth, opts.outHeight) / (sampleSize * 2) >= THUMB_SIZE) {
                        sampleSize *= 2
                    }
                    // A second stream is opened because the bounds pass consumed the first.
                    resolver.openInputStream(uri)?.use { stream ->
                        val bmps = BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                        if (bmps != null){
                            return@run rotate(bmps)
                        }
                    }

                }
                return@run null
            }
        } ?: return null
        // Every path here has scaled or subsampled the image, hence isSampled = true.
        return ImageFetchResult(bitmap.asImage(), isSampled = true, dataSource = DataSource.DISK)
    }

    /**
     * Rotates by thumb.orientation degrees; 0 returns the same instance, otherwise a new filtered
     * bitmap of the full area is created.
     */
    fun rotate(bitmap: Bitmap): Bitmap {
        val orientation = thumb.orientation
        return if (orientation == 0) {
            bitmap
        } else {
            val width = bitmap.width
            val height = bitmap.height
            val matrix = Matrix().apply { postRotate(orientation.toFloat()) }
            Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        }
    }

    /**
     * Every MediaThumb request gets a MediaThumbFetcher built from the stored context and the thumb
     * itself; options and the loader are ignored.
     */
    class Factory(private val context: Context) : Fetcher.Factory<MediaThumb> {
        override fun create(data: MediaThumb, options: Options, imageLoader: ImageLoader): Fetcher =
            MediaThumbFetcher(context, data)
    }
}
