/*
 * What the container asks of other parts' classes: the video probe of MediaFiles (chooseVideo: the
 * file, its type, its duration in seconds and its first frame as the cover) and the graph's mini-app
 * cache, whose appStorage is getEnv's storageUsed. Mini apps share the one WebView profile, so an
 * app's storage is the bytes of the WebView data and cache directories.
 */
package im.app.ui.container

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import im.app.AppGraph
import im.app.media.CacheSweep
import im.app.media.MediaException
import im.app.media.MediaFiles
import im.app.media.ProbeVideoSuspend
import im.app.media.WebViewFiles
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProbedVideo(val file: File, val mime: String, val duration: Long, val cover: Bitmap)

/** Reads a picked or recorded video's type, duration and first frame, renaming it to its container. */
internal suspend fun MediaFiles.probeVideo(file: File): ProbedVideo = withContext(Dispatchers.IO) {
    val video = ProbeVideoSuspend(file)()
    val retriever = MediaMetadataRetriever()
    val cover = try {
        retriever.setDataSource(video.file.path)
        retriever.getFrameAtTime(0)
    } catch (e: RuntimeException) {
        null
    } finally {
        runCatching { retriever.release() }
    }
    ProbedVideo(video.file, video.mime, video.durationMs / 1000, cover ?: throw MediaException("no video frame"))
}

/** The picture as a JPEG data URL. */
internal fun Bitmap.toDataUrl(): String {
    val out = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, 80, out)
    return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
}

/** The mini apps' stored data. */
internal val AppGraph.cache: AppCache get() = AppCache(context)

internal class AppCache(private val context: Context) {
    /** Bytes the WebView keeps on the device for the pages of app [appId]. */
    fun appStorage(@Suppress("UNUSED_PARAMETER") appId: Long): Long {
        val dirs = context.dataDir.listFiles().orEmpty().filter { it.isDirectory && it.name.startsWith("app_webview") } +
            WebViewFiles.CACHE_NAMES.map { File(context.cacheDir, it) }.filter { it.exists() }
        return dirs.sumOf { CacheSweep.sizeOf(it) { false } }
    }
}
