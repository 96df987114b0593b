/*
 * Sends picked or recorded videos as video messages. send() probes the video and either queues it
 * as is, queues a placeholder with a ".src" reference for transcoding, or returns false so the
 * caller sends a plain file (VideoSenderSend). A worker started with the account drains the queued
 * placeholders: each is transcoded with media3's Transformer into its mp4 path (progress in
 * progress), or, when transcoding fails, replaced by a copy of the source sent as a file. The
 * message then goes on through the send queue.
 */
package im.app.media

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import im.core.model.ImLog
import im.core.model.Message
import im.core.model.SendStatus
import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson
import im.core.sync.SendQueue
import im.data.room.RoomImDatabase
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoSender(
    val context: Context,
    val media: MediaFiles,
    val queue: SendQueue,
    val db: RoomImDatabase,
    val scope: CoroutineScope,
) {
    /** What probe reads from a video. */
    data class Probe(
        val durationMs: Long,
        val width: Int,
        val height: Int,
        val videoCodec: String?,
        val bitrate: Long,
        val sizeBytes: Long,
    )

    val mediaDir: File get() = media.mediaDir

    /** Wakes the drain loop when a placeholder was queued or a message resent. */
    val wakeup = Channel<Unit>(Channel.CONFLATED)

    internal val _progress = MutableStateFlow<Map<Long, Float>>(emptyMap())
    /** Transcoding progress (0..1) by local message id. */
    val progress: StateFlow<Map<Long, Float>> = _progress.asStateFlow()

    /** The transcode running for each local message id. */
    private val running = HashMap<Long, Job>()


    init {
        scope.launch(Dispatchers.IO) { VideoSenderStart(this@VideoSender).run() }
    }

    /** Queues [uri] as a video message; false when it should go as a plain file. */
    suspend fun send(uri: Uri, cid: Long, replyToSeq: Long): Boolean =
        withContext(Dispatchers.IO) { VideoSenderSend(this@VideoSender, uri, cid, replyToSeq).send() }

    /** Cancels the transcode of [m] and removes its staged files ([discard] is its local path). */
    suspend fun cancel(m: Message, discard: String) {
        synchronized(running) { running.remove(m.localId) }?.cancel()
        _progress.update { it - m.localId }
        discard(discard)
    }

    fun sanitize(name: String): String = VideoCache.sanitize(name)

    /** Duration, display size (rotation applied), codec, bitrate and size of [uri]; null when unreadable. */
    suspend fun probe(uri: Uri): Probe? = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            fun long(key: Int) = retriever.extractMetadata(key)?.trim()?.toLongOrNull() ?: 0L
            val rotation = long(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            val w = long(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
            val h = long(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
            val swap = rotation == 90L || rotation == 270L
            val codec = runCatching {
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(context, uri, null)
                    (0 until extractor.trackCount).map { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) }
                        .firstOrNull { it?.startsWith("video/") == true }
                } finally {
                    extractor.release()
                }
            }.getOrNull()
            val size = context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0L } ?: 0L
            Probe(
                long(MediaMetadataRetriever.METADATA_KEY_DURATION),
                if (swap) h else w, if (swap) w else h, codec,
                long(MediaMetadataRetriever.METADATA_KEY_BITRATE), size,
            )
        } catch (e: Exception) {
            ImLog.w("VideoSender", "probe failed", e)
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    /** A 400 px JPEG of the first frame of [uri] into [out]; false when no frame can be read. */
    suspend fun writeThumb(uri: Uri, out: File): Boolean = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            val frame = retriever.getFrameAtTime(0L) ?: return@withContext false
            VideoCache.writeJpeg(VideoCache.scaleDown(frame, 400), out)
            true
        } catch (e: Exception) {
            ImLog.w("VideoSender", "thumbnail failed", e)
            false
        } finally {
            runCatching { retriever.release() }
        }
    }

    suspend fun copy(uri: Uri, out: File) = withContext(Dispatchers.IO) {
        (context.contentResolver.openInputStream(uri) ?: throw MediaException("无法读取视频")).use { input ->
            out.outputStream().use { input.copyTo(it) }
        }
    }

    /** Transcodes every queued placeholder (a local path with a ".src" reference beside it). */
    suspend fun drain() {
        for (m in db.messages.pending()) {
            if (m.localPath.isEmpty() || !File(m.localPath + ".src").isFile) continue
            checkDiscard(m)
            if (!File(m.localPath + ".src").isFile) continue
            drainJob(m)
        }
    }

    /** Transcodes [m]'s source into its mp4 path; falls back to sending the source as a file. */
    suspend fun process(m: Message) {
        val out = File(m.localPath)
        val ref = File(m.localPath + ".src")
        val source = ref.readText()
        val sourceUri = if (source.startsWith("content://")) Uri.parse(source) else Uri.fromFile(File(source))
        val file = runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(m.content)) }.getOrNull() ?: FileContent()
        val item = EditedMediaItem.Builder(MediaItem.fromUri(sourceUri)).build()
        val job = scope.async(Dispatchers.Main) {
            transcode(Composition.Builder(EditedMediaItemSequence.Builder(item).build()).build(), out, m.localId)
        }
        synchronized(running) { running[m.localId] = job }
        val result: File = try {
            job.await()
            probeVideo(out).file
        } catch (e: CancellationException) {
            // cancel() stopped this one video; the drain loop goes on.
            if (job.isCancelled && currentCoroutineContext().isActive) return
            throw e
        } catch (e: Exception) {
            ImLog.w("VideoSender", "transcode failed, sending as file", e)
            fallbackFile(out, file.name, source, sourceUri)
        } finally {
            synchronized(running) { running.remove(m.localId) }
            _progress.update { it - m.localId }
        }
        ref.delete()
        if (!source.startsWith("content://")) File(source).takeIf { it.parentFile == out.parentFile }?.delete()
        val current = db.messages.byLocalId(m.localId) ?: return
        if (current.sendStatus != SendStatus.PENDING) return
        val sent = if (result.path == out.path) file.copy(size = result.length()) else file.copy(name = result.name, size = result.length(), video = null)
        db.messages.update(current.copy(localPath = result.path, content = ProtocolJson.encodeToString(FileContent.serializer(), sent)))
        queue.enqueue(current.copy(localPath = result.path, content = ProtocolJson.encodeToString(FileContent.serializer(), sent)))
    }

    private suspend fun probeVideo(file: File): PreparedVideo = withContext(Dispatchers.IO) { ProbeVideoSuspend(file)() }

    /** Removes the staging folder of a video's local [path] (the folder send() made in mediaDir). */
    suspend fun discard(path: String?) = withContext(Dispatchers.IO) {
        if (path.isNullOrEmpty()) return@withContext
        val dir = File(path).parentFile ?: return@withContext
        if (dir.parentFile?.canonicalPath == mediaDir.canonicalPath && dir.name.length == 36) dir.deleteRecursively()
    }

    /** Removes [m]'s staged files when the message is gone or no longer waits to be sent. */
    suspend fun discardIfGone(m: Message) {
        val current = db.messages.byLocalId(m.localId)
        if (current == null || current.sendStatus != SendStatus.PENDING) discardMessageFile(m)
    }
}
