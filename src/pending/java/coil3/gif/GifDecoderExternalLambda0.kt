/*
 * Runs one of several small, unrelated callbacks chosen by classId, each of which casts the
 * untyped target to the one type its branch expects, so a target that does not match its classId
 * fails with a ClassCastException. The large branches decode a GIF into an animated drawable,
 * decode a still image with EXIF orientation, sampling and density scaling, merge local and server
 * message history, and configure a WebView bridge once. The smaller branches read a value, flip a
 * flag or call a single method on the target. No state is kept between calls beyond what each
 * branch writes into its target.
 */
package coil3.gif

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.graphics.Movie
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.WebView
import androidx.camera.core.Camera
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.grid.LazyGridMeasuredItem
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import androidx.compose.ui.focus.FocusOwner
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.media3.exoplayer.`ExoPlayerImplInternal$$ExternalSyntheticLambda1`
import androidx.navigation.NavBackStackEntry
import androidx.startup.StartupException
import androidx.webkit.WebViewCompat
import androidx.webkit.internal.WebViewFeatureInternal
import androidx.webkit.internal.WebViewGlueCommunicator
import coil3.ImageLoader
import coil3.RealImageLoader
import coil3.UriKt
import coil3.decode.BitmapFactoryDecoder
import coil3.decode.DecodeResult
import coil3.decode.ExifData
import coil3.decode.ExifInterfaceInputStream
import coil3.decode.ExifUtils
import coil3.disk.RealDiskCache
import coil3.gif.internal.animatable2CompatCallbackOf
import coil3.network.okhttp.internal.CallFactoryNetworkClient
import coil3.request.ImageRequests_androidKt
import coil3.size.Precision
import coil3.size.Size
import coil3.size.SizeKt
import coil3.util.BitmapsKt
import coil3.util.LifecyclesKt
import com.google.common.base.Ascii
import com.huawei.hmf.tasks.helpers.j
import im.app.OtherAccounts
import im.app.call.CallActivity
import im.app.call.CallSounds
import im.app.locshare.LocationShareManager
import im.app.meeting.MeetingActivity
import im.app.migrate.MigrateController
import im.app.ui.calendar.CalendarEditViewModel
import im.app.ui.chat.HistoryResults
import im.app.ui.components.`ComponentsKt$$ExternalSyntheticLambda46`
import im.app.ui.components.NetImageState
import im.app.ui.container.ContainerWebView
import im.app.ui.container.`ContainerWebView$$ExternalSyntheticLambda1`
import im.app.ui.container.`ContainerWebView$$ExternalSyntheticLambda3`
import im.app.ui.container.PreviewRequest
import im.app.ui.container.ScanTorch
import im.app.ui.theme.FontSizeSetting
import im.core.jsapi.JsApis
import im.core.jsapi.OriginRules
import im.core.model.ImLog
import im.core.model.Message
import im.core.presentation.ConversationOrder
import im.core.presentation.FontSizes
import im.core.sync.OrgRepository
import im.core.sync.StickerSync
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.Call
import okio.buffer

// A single callback object standing for several small callbacks; classId selects which one runs.
class GifDecoderExternalLambda0(val target: Any?, val classId: Int) : () -> Any? {

    /**
     * The result type depends on the branch: a DecodeResult, a cache, a view, a number, a list, a
     * pair or Unit, so callers must know which classId they built this object with.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                val decoder = target as GifDecoder
                // Frame-delay rewriting is switched on before Movie reads the stream, and `use`
                // closes the source once decoding ends, whether it succeeds or fails.
                val source = maybeWrapImageSourceToRewriteFrameDelay(decoder.source, true)
                val movie: Movie? = source.use { Movie.decodeStream(it.source().inputStream()) }
                // A null Movie or one with no area means the data could not be used as a GIF, so
                // the code fails here instead of building an empty drawable.
                if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
                    throw IllegalStateException("Failed to decode GIF.")
                }
                val options = decoder.options
                // The config is chosen in this order: RGB_565 only when the movie is opaque and
                // the request allows it. A requested hardware config is replaced by ARGB_8888.
                // Otherwise the requested config is used as it is.
                val config = if (movie.isOpaque &&
                    (UriKt.getExtra(options, ImageRequests_androidKt.allowRgb565Key) as Boolean)
                ) {
                    Bitmap.Config.RGB_565
                } else if (BitmapsKt.isHardware(ImageRequests_androidKt.getBitmapConfig(options))) {
                    Bitmap.Config.ARGB_8888
                } else {
                    UriKt.getExtra(options, ImageRequests_androidKt.bitmapConfigKey) as Bitmap.Config
                }
                val drawable = MovieDrawable(movie, config, options.scale)
                val repeatCount = (UriKt.getExtra(options, ImageRequestsKt.repeatCountKey) as Number).toInt()
                // The lower bound is -1, and anything smaller throws IllegalArgumentException
                // before the drawable is changed.
                require(repeatCount >= -1) { "Invalid repeatCount: $repeatCount" }
                drawable.repeatCount = repeatCount
                val onStart = UriKt.getExtra(options, ImageRequestsKt.animationStartCallbackKey) as Function0<Unit>?
                val onEnd = UriKt.getExtra(options, ImageRequestsKt.animationEndCallbackKey) as Function0<Unit>?
                if (onStart != null || onEnd != null) {
                    drawable.callbacks.add(animatable2CompatCallbackOf(onStart, onEnd))
                }
                // An animated transformation is applied to the drawable, which records it and redraws.
                val transformation = UriKt.getExtra(options, ImageRequestsKt.animatedTransformationKey) as AnimatedTransformation?
                if (transformation != null) {
                    drawable.setAnimatedTransformation(transformation)
                } else {
                    // These drawable fields are set after everything else is configured, and
                    // invalidateSelf then asks for a redraw that uses them.
                    drawable.animatedTransformationPicture = null
                    drawable.pixelOpacity = PixelOpacity.UNCHANGED
                    drawable.isSoftwareScalingEnabled = false
                    drawable.invalidateSelf()
                }
                // The false flag marks the result as not sampled, because the movie is not
                // downscaled while decoding.
                DecodeResult(UriKt.asImage(drawable), false)
            }
            // Builds a memory cache capped at 20% of the app's memory, or 15% on low-RAM devices.
            // The empty catch also covers a null ActivityManager hitting `!!`, and in that case
            // the 20% default stays.
            3 -> {
                val cacheBuilder = j.d()
                val application = (target as ImageLoader.Builder).application as Context
                var percent = 0.2
                try {
                    val activityManager = ContextCompat.getSystemService(application, ActivityManager::class.java)!!
                    if (activityManager.isLowRamDevice) {
                        percent = 0.15
                    }
                } catch (e: Exception) {
                }
                cacheBuilder.maxSizePercent(percent, application)
                cacheBuilder.build()
            }
            // Reads the same buffered source three times: a bounds-only pass and an EXIF pass both
            // use peek() and so consume nothing, then the full decode consumes and closes it.
            4 -> {
                val options = BitmapFactory.Options()
                val decoder = target as BitmapFactoryDecoder
                // Read failures are stored on safeSource.exception and rethrown after the bounds
                // pass, the EXIF pass and the full decode, so a broken stream never passes as a
                // decoded result.
                val safeSource = BitmapFactoryDecoder.ExceptionCatchingSource(decoder.source.source())
                val bufferedSource = safeSource.buffer()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(bufferedSource.peek().inputStream(), null, options)
                safeSource.exception?.let { throw it }
                options.inJustDecodeBounds = false
                val mimeType = options.outMimeType
                // strategy 0 only reads EXIF for formats that usually carry it; the others always read it
                val readsExif = when (decoder.exifOrientationStrategy.classId) {
                    0 -> mimeType != null && (mimeType == "image/jpeg" || mimeType == "image/webp" ||
                        mimeType == "image/heic" || mimeType == "image/heif")
                    else -> true
                }
                val exifData = if (readsExif) {
                    val exif = ExifInterface(ExifInterfaceInputStream(bufferedSource.peek().inputStream()))
                    val orientation = exif.getAttributeInt("Orientation", 1)
                    // Under the EXIF standard, orientations 2, 4, 5 and 7 are mirrored. 3 and 4
                    // rotate 180°, 6 and 7 rotate 90°, and 5 and 8 rotate 270°. For example,
                    // orientation 7 gives a flip plus 90°. A missing tag defaults to 1, which
                    // means no flip and 0°.
                    val flipped = orientation == 2 || orientation == 7 || orientation == 4 || orientation == 5
                    val degrees = when (exif.getAttributeInt("Orientation", 1)) {
                        3, 4 -> 180
                        5, 8 -> 270
                        6, 7 -> 90
                        else -> 0
                    }
                    ExifData(flipped, degrees)
                } else {
                    ExifData.NONE
                }
                safeSource.exception?.let { throw it }
                options.inMutable = false
                val requestOptions = decoder.options
                // The preferred color space is set only when the request names one. Otherwise
                // BitmapFactory's default is kept.
                if (ImageRequests_androidKt.getColorSpace(requestOptions) != null) {
                    options.inPreferredColorSpace =
                        UriKt.getExtra(requestOptions, ImageRequests_androidKt.colorSpaceKey) as ColorSpace?
                }
                options.inPremultiplied =
                    UriKt.getExtra(requestOptions, ImageRequests_androidKt.premultipliedAlphaKey) as Boolean
                var config = UriKt.getExtra(requestOptions, ImageRequests_androidKt.bitmapConfigKey) as Bitmap.Config?
                val rotationDegrees = exifData.rotationDegrees
                val isFlipped = exifData.isFlipped
                // Any flip or rotation forces ARGB_8888 when the config is null or hardware,
                // because the later step creates a new bitmap with this config and draws into it
                // through a Canvas.
                if ((isFlipped || rotationDegrees > 0) && (config == null || BitmapsKt.isHardware(config))) {
                    config = Bitmap.Config.ARGB_8888
                }
                // Downgrading to RGB_565 happens only for JPEG data, only when the request allows
                // it, and only from ARGB_8888.
                if ((UriKt.getExtra(requestOptions, ImageRequests_androidKt.allowRgb565Key) as Boolean) &&
                    config == Bitmap.Config.ARGB_8888 &&
                    options.outMimeType == "image/jpeg"
                ) {
                    config = Bitmap.Config.RGB_565
                }
                // If the bounds pass reports RGBA_F16, that precision is kept unless a hardware
                // bitmap was requested.
                val outConfig = options.outConfig
                options.inPreferredConfig =
                    if (outConfig == Bitmap.Config.RGBA_F16 && config != Bitmap.Config.HARDWARE) {
                        Bitmap.Config.RGBA_F16
                    } else {
                        config
                    }
                val outWidth = options.outWidth
                val outHeight = options.outHeight
                // Non-positive dimensions mean the bounds pass learned nothing, so the else branch
                // decodes at full size with no sampling or scaling.
                if (outWidth > 0 && outHeight > 0) {
                    // For 90° or 270° the sides are swapped, so the target size is compared
                    // against the upright image. For example, a 4000x3000 photo rotated 90° is
                    // treated as 3000x4000.
                    val rotated = rotationDegrees == 90 || rotationDegrees == 270
                    val srcWidth = if (rotated) outHeight else outWidth
                    val srcHeight = if (rotated) outWidth else outHeight
                    val maxSize = UriKt.getExtra(requestOptions, coil3.request.ImageRequestsKt.maxBitmapSizeKey) as Size
                    val scale = requestOptions.scale
                    val dstSize = SizeKt.computeDstSize_sEdh43o(srcWidth, srcHeight, requestOptions.size, scale, maxSize)
                    // width and height come packed into one long
                    val dstWidth = (dstSize shr 32).toInt()
                    val dstHeight = (dstSize and 0xffffffffL).toInt()
                    // highestOneBit rounds each ratio down to a power of two. For 4000x3000 into
                    // 1000x1000, the ratios 4 and 3 become 4 and 2. Ordinal 0 takes the minimum
                    // (2) and ordinal 1 takes the maximum (4). A ratio below 1 becomes 0 and is
                    // raised to 1 below.
                    val widthSample = Integer.highestOneBit(srcWidth / dstWidth)
                    val heightSample = Integer.highestOneBit(srcHeight / dstHeight)
                    var sampleSize = when (scale.ordinal) {
                        0 -> Math.min(widthSample, heightSample)
                        1 -> Math.max(widthSample, heightSample)
                        else -> throw StartupException(0)
                    }
                    if (sampleSize < 1) {
                        sampleSize = 1
                    }
                    options.inSampleSize = sampleSize
                    val sample = sampleSize.toDouble()
                    // This is the scale still needed after sampling. With a sample of 2, the image
                    // is 2000x1500, so widthScale is 0.5 and heightScale is about 0.667. Ordinal 0
                    // takes the larger value so both sides reach the target, and ordinal 1 takes
                    // the smaller.
                    val widthScale = dstWidth / (srcWidth / sample)
                    val heightScale = dstHeight / (srcHeight / sample)
                    var scaleFactor = when (scale.ordinal) {
                        0 -> Math.max(widthScale, heightScale)
                        1 -> Math.min(widthScale, heightScale)
                        else -> throw StartupException(0)
                    }
                    // INEXACT requests are never upscaled, so a factor above 1 is cut back to 1
                    // and scaling is skipped.
                    if (requestOptions.precision == Precision.INEXACT && scaleFactor > 1.0) {
                        scaleFactor = 1.0
                    }
                    val unscaled = scaleFactor == 1.0
                    options.inScaled = !unscaled
                    // BitmapFactory scales by inTargetDensity divided by inDensity, and using
                    // Int.MAX_VALUE for one side keeps the ratio fine-grained. A factor of 0.667
                    // gives inDensity as the maximum and inTargetDensity as about 0.667 of it. The
                    // multiplication is done in Double, so it cannot overflow.
                    if (!unscaled) {
                        if (scaleFactor > 1.0) {
                            options.inDensity = (Int.MAX_VALUE / scaleFactor).roundToInt()
                            options.inTargetDensity = Int.MAX_VALUE
                        } else {
                            options.inDensity = Int.MAX_VALUE
                            options.inTargetDensity = (Int.MAX_VALUE * scaleFactor).roundToInt()
                        }
                    }
                } else {
                    options.inSampleSize = 1
                    options.inScaled = false
                }
                // This pass consumes the buffered source, and `use` closes it even when decoding
                // throws.
                var bitmap = bufferedSource.use { BitmapFactory.decodeStream(it.inputStream(), null, options) }
                safeSource.exception?.let { throw it }
                if (bitmap == null) {
                    throw IllegalStateException("BitmapFactory returned a null bitmap. Often this means BitmapFactory could not decode the image data read from the image source (e.g. network, disk, or memory) as it's not encoded as a valid image format.")
                }
                val context = requestOptions.context
                // The bitmap's density is set to the display's, so the BitmapDrawable built from
                // the same resources draws it without a further density rescale.
                bitmap.density = context.resources.displayMetrics.densityDpi
                // The bitmap is mirrored around its centre first, then rotated around the same
                // centre, then shifted so its mapped bounds start at the origin. For a 200x100
                // bitmap rotated 90°, the bounds become left 50 and top -50, so the bitmap is
                // translated by (-50, 50) onto a 100x200 target.
                if (isFlipped || rotationDegrees > 0) {
                    val matrix = Matrix()
                    val centerX = bitmap.width / 2.0f
                    val centerY = bitmap.height / 2.0f
                    if (isFlipped) {
                        matrix.postScale(-1.0f, 1.0f, centerX, centerY)
                    }
                    if (rotationDegrees > 0) {
                        matrix.postRotate(rotationDegrees.toFloat(), centerX, centerY)
                    }
                    val bounds = RectF(0.0f, 0.0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                    matrix.mapRect(bounds)
                    if (bounds.left != 0.0f || bounds.top != 0.0f) {
                        matrix.postTranslate(-bounds.left, -bounds.top)
                    }
                    // 0° and 180° keep the original size, while 90° and 270° swap width and
                    // height. A null config falls back to ARGB_8888.
                    val transformed = if (rotationDegrees != 90 && rotationDegrees != 270) {
                        Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config ?: Bitmap.Config.ARGB_8888)
                    } else {
                        Bitmap.createBitmap(bitmap.height, bitmap.width, bitmap.config ?: Bitmap.Config.ARGB_8888)
                    }
                    Canvas(transformed).drawBitmap(bitmap, matrix, ExifUtils.paint)
                    // The source bitmap is recycled after it is copied, so only the transformed
                    // bitmap survives and is returned.
                    bitmap.recycle()
                    bitmap = transformed
                }
                val image = UriKt.asImage(BitmapDrawable(context.resources, bitmap))
                // The result counts as sampled when it was subsampled or scaled by density during
                // decode.
                DecodeResult(image, options.inSampleSize > 1 || options.inScaled)
            }
            // Reading the lazy value creates the disk cache on first use, and the cast requires it
            // to be a RealDiskCache.
            5 -> (target as RealImageLoader).options.diskCacheLazy.value as RealDiskCache
            // The target is called at this moment to get the Call.Factory, so the factory is
            // created only when this branch runs.
            6 -> CallFactoryNetworkClient((target as Function0<*>).invoke() as Call.Factory)
            12 -> CallFactoryNetworkClient((target as Function0<*>).invoke() as Call.Factory)
            17 -> {
                (target as RealDiskCache.RealSnapshot).close()
                Unit
            }
            else -> Unit
        }
    }
}
