/*
 * Turns in-memory bitmaps, byte arrays, byte buffers and drawables, and media-store entries, into
 * Coil fetch results. Ready images go out as an ImageFetchResult, while raw bytes go out as a
 * SourceFetchResult for a later decoder to read. Every in-memory fetcher reports
 * DataSource.MEMORY, and MediaThumbFetcher reports DISK. MediaThumbFetcher tries the platform
 * thumbnail APIs first. If they fail, it extracts a video frame or subsamples the full image, in
 * both cases aiming at THUMB_SIZE.
 */
package coil3.fetch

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
import coil3.asImage
import coil3.decode.ByteBufferMetadata
import coil3.decode.DataSource
import coil3.decode.SourceImageSource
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


/**
 * Wraps the bitmap in a BitmapDrawable without decoding it, so the result is marked unsampled.
 */
internal class BitmapFetcher(
    private val data: Bitmap,
    private val options: Options,
) : Fetcher {

    override suspend fun fetch(): FetchResult {
        return ImageFetchResult(
            image = BitmapDrawable(options.context.resources, data).asImage(),
            isSampled = false,
            dataSource = DataSource.MEMORY,
        )
    }
}

internal class ByteArrayFetcher(
    private val data: ByteArray,
    private val options: Options,
) : Fetcher {

    override suspend fun fetch(): FetchResult {
        // Okio's Buffer.write copies the array, so later changes to data do not reach the decoder;
        // no metadata is attached, so the decoder sees only bytes.
        val image = Buffer().apply { write(data) }
        val source = SourceImageSource(image, options.fileSystem, null)
        return SourceFetchResult(source, null, DataSource.MEMORY)
    }
}

internal class ByteBufferFetcher(
    private val data: ByteBuffer,
    private val options: Options,
) : Fetcher {

    override suspend fun fetch(): FetchResult {
        val image = data.asSource().buffer()
        // The original ByteBuffer also travels as ByteBufferMetadata, alongside the buffered
        // source built from it.
        val source = SourceImageSource(
            source = image,
            fileSystem = options.fileSystem,
            metadata = ByteBufferMetadata(data),
        )
        return SourceFetchResult(source, null, DataSource.MEMORY)
    }
}

internal class DrawableFetcher(
    private val drawable: Drawable,
    private val options: Options,
) : Fetcher {

    override suspend fun fetch(): FetchResult {
        // Vector drawables are rasterized to bitmaps; other drawables are passed through.
        val isSampled = drawable is VectorDrawable || drawable is VectorDrawableCompat
        // Only vector drawables are rasterized, using the requested config, size and scale, with
        // INEXACT precision passed as a flag; they are reported as sampled because they are drawn
        // at that size rather than at any native resolution.
        val result = if (isSampled) {
            val bitmap = AppProcess.convertToBitmap(
                drawable,
                options.bitmapConfig,
                options.size,
                options.scale,
                options.precision == Precision.INEXACT,
            )
            BitmapDrawable(options.context.resources, bitmap)
        } else {
            drawable
        }
        return ImageFetchResult(
            image = result.asImage(),
            isSampled = isSampled,
            dataSource = DataSource.MEMORY,
        )
    }
}
