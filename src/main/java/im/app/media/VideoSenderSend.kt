/*
 * Turns one picked video into a queued video message, returning false when it should go as a plain
 * file instead. Probe results choose one of three plans. FILE returns false at once. KEEP copies
 * the source into a fresh staging directory under the media dir and queues it with its real size.
 * TRANSCODE writes a source reference beside a placeholder mp4 path, queues it with size zero and
 * wakes the drain loop. Any exception deletes the staging directory and is rethrown.
 */
package im.app.media

import android.net.Uri
import im.core.presentation.VideoCompress
import im.core.protocol.FileContent
import im.core.protocol.VideoInfo
import java.io.File
import java.util.UUID
import kotlin.math.roundToInt

internal class VideoSenderSend(
    private val sender: VideoSender,
    private val uri: Uri,
    private val cid: Long,
    private val replyToSeq: Long,
) {
    // returns false when the video is not sent as a video message
    suspend fun send(): Boolean {
        val context = sender.context; val name = sender.media.displayName(uri).ifBlank { "video.mp4" }
        val probe = sender.probe(uri) ?: return false
        val durationMs = probe.durationMs; val width = probe.width; val height = probe.height
        val plan = when {
            // FILE covers a nonpositive duration, width or height, or a video over 30 minutes.
            // KEEP needs H.264 ("video/avc") with the longest side at most 1280, a bitrate of 1 to
            // 2.5 Mbit/s and a size of 1 byte to 25 MiB. For example, a 1920x1080 avc video falls
            // to TRANSCODE.
            durationMs <= 0 || width <= 0 || height <= 0 || durationMs > 1_800_000L -> VideoCompress.Plan.FILE
            "video/avc".equals(probe.videoCodec, true) && maxOf(width, height) <= 1280 &&
                probe.bitrate in 1L..2_500_000L &&
                probe.sizeBytes in 1L..26_214_400L -> VideoCompress.Plan.KEEP
            else -> VideoCompress.Plan.TRANSCODE
        }
        if (plan == VideoCompress.Plan.FILE) return false
        val tempDir = File(sender.mediaDir, UUID.randomUUID().toString()).apply { mkdirs() }
        return try {
            // "clip.mov" gives the stem "clip". A name without a dot keeps the whole name, and a
            // blank stem becomes "video", so a transcoded output is always named "<stem>.mp4".
            val stem = name.substringBeforeLast('.', name).trim().ifEmpty { "video" }
            val outName = sender.sanitize(if (plan == VideoCompress.Plan.KEEP) name else "$stem.mp4")
            val outFile = File(tempDir, outName)
            // The thumbnail sits beside the output as "<out>.thumb.jpg". If it cannot be written,
            // nothing is queued and the staging directory is removed.
            if (!sender.writeThumb(uri, File("${outFile.path}.thumb.jpg"))) { tempDir.deleteRecursively(); return false }
            if (plan == VideoCompress.Plan.KEEP) {
                if (width !in 1..8192 || height !in 1..8192 ||
                    durationMs !in 1L..3_600_000L) { tempDir.deleteRecursively(); return false }
                sender.copy(uri, outFile)   // validated passthrough
                // The resolver's MIME type is used only if it starts with "video/". A missing type
                // or any other type becomes "video/mp4".
                val uploadMime = context.contentResolver.getType(uri)?.takeIf { it.startsWith("video/") } ?: "video/mp4"
                val info = VideoInfo(width = width, height = height, durationMs = durationMs)
                val file = FileContent(name = name, size = outFile.length(),
                    mime = uploadMime, video = info)
                sender.queue.sendVideo(cid, outFile.path, file, replyToSeq)
                sender.media.discardCameraSource(uri); true
            } else {
                // record the source: camera temp file moved in, else the external uri with a persisted read grant
                val sourceRef = sender.media.cameraFileOf(uri)?.let {
                    // The moved camera file keeps its extension, defaulting to mp4. If the rename
                    // fails, the original uri string is recorded instead.
                    val dst = File(tempDir, "source.${it.name.substringAfterLast('.', "").ifEmpty { "mp4" }}")
                    if (it.renameTo(dst)) dst.path else uri.toString() }
                    ?: run { runCatching { context.contentResolver.takePersistableUriPermission(uri,
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) }; uri.toString() }
                // The "<out>.src" file, next to the output path handed to the queue, records where
                // the untranscoded input is.
                File("${outFile.path}.src").writeText(sourceRef)
                val d = if (width > 0 && height > 0) {
                    // The longest side is scaled down to at most 1280 and never up, then each side
                    // is rounded to an even number of at least 2. For example, 1920x1080 gives r =
                    // 0.667 and a size of 1280x720, while 1000x563 stays at r = 1 and becomes
                    // 1000x562.
                    val r = minOf(1.0, 1280.0 / maxOf(width, height))
                    val tw = ((width * r).roundToInt() / 2 * 2).coerceAtLeast(2)
                    val th = ((height * r).roundToInt() / 2 * 2).coerceAtLeast(2)
                    tw to th
                } else 0 to 0
                val info = VideoInfo(width = d.first, height = d.second, durationMs = durationMs)
                // The size is 0 because the transcoded output does not exist yet.
                val file = FileContent(name = outName, size = 0L,
                    mime = "video/mp4", video = info)
                sender.queue.sendVideo(cid, outFile.path, file, replyToSeq); sender.wakeup.trySend(Unit); true
            }
        } catch (error: Exception) { tempDir.deleteRecursively(); throw error }
    }
}
