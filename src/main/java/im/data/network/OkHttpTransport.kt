/*
 * Opens a WebSocket through the client's own newWebSocket, which does the RealWebSocket.connect
 * setup, and suspends the caller until the handshake result is handed back. The session is
 * created first and passed, with the continuation, into the socket's listener. Afterwards the
 * session's unbounded channel, socket reference and finished flag carry all traffic. send, close
 * and finish read and change them from any thread, and the channel ends with a single Closed
 * event. The same class, built with classId 1, is the drive's ranged downloader.
 */
package im.data.network

import im.core.network.TransportEvent
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** The drive downloader is this class built with classId 1. */
typealias OkHttpDriveDownloader = OkHttpTransport

/**
 * WebSocket 传输层。
 */
class OkHttpTransport(client: OkHttpClient, @JvmField val classId: Int) {

    // 与 API client 共用连接池；read timeout 60s，无 callTimeout。
    val client = client.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()

    /** 建立 WebSocket 连接；握手结果经 [SessionListener] 交回协程。 */
    suspend fun open(url: String): OkHttpSession = suspendCancellableCoroutine { cont ->
        val ws = OkHttpSession()
        val request = Request.Builder().url(url).build()
        // OkHttp's own connect() builds the RealWebSocket over an HTTP/1.1-only copy of the client
        // and sends the upgrade with `Sec-WebSocket-Extensions: permessage-deflate`; the client's
        // ping interval is 0, which disables pings.
        val webSocket = client.newWebSocket(request, SessionListener(ws, cont))

        // Cancelling the waiting coroutine cancels the socket and its call.
        cont.invokeOnCancellation { webSocket.cancel() }
    }

    /**
     * Download of a signed URL into [part] with Range resume (classId 1, the drive downloader).
     */
    suspend fun download(signedUrl: String, part: File, size: Long, onProgress: (Long) -> Unit) =
        withContext(Dispatchers.IO) { DownloadBody(part, size, onProgress, signedUrl, this@OkHttpTransport).run(this) }

    /**
     * Feeds one socket's events into its [OkHttpSession]: the open hands the session to the
     * waiting coroutine, text frames go into the channel, and a close or failure finishes it.
     */
    private class SessionListener(
        private val session: OkHttpSession,
        private val cont: CancellableContinuation<OkHttpSession>,
    ) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            session.socket = webSocket
            // A session delivered after the caller was cancelled is closed at once.
            if (cont.isActive) cont.resume(session, closeSessionOnCancel) else session.close(1000, "cancelled")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            session.channel.trySend(TransportEvent.Message(text))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            session.finish(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            session.finish(code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Before the open this fails the waiting coroutine; afterwards the session ends with
            // the abnormal-closure code.
            if (cont.isActive) cont.resumeWithException(t)
            session.finish(1006, t.message ?: "failure")
        }
    }

    /**
     * [open] 产出的单连接会话。
     */
    class OkHttpSession {
        // 容量无限。
        val channel = Channel<im.core.network.TransportEvent>(Channel.UNLIMITED)
        /**
         * It is volatile because it is written and read on different threads; send returns false
         * while it is still null.
         */
        @Volatile var socket: okhttp3.WebSocket? = null
        private val finished = AtomicBoolean(false)

        fun send(frame: String): Boolean {
            if (finished.get()) return false
            val s = socket ?: return false
            return s.send(frame)
        }

        fun close(code: Int, reason: String) {
            // The reason is cut to 100 characters, and to at most 123 UTF-8 bytes, for the socket.
            // finish still records the full reason, and it runs even when no socket was set.
            socket?.close(code, utf8Prefix(reason.take(100), 123))
            finish(code, reason)
        }

        private fun utf8Prefix(s: String, maxBytes: Int): String {
            var r = s
            while (r.toByteArray(Charsets.UTF_8).size > maxBytes) {
                r = r.substring(0, r.offsetByCodePoints(r.length, -1))
            }
            return r
        }

        fun finish(code: Int, reason: String) {
            // Only the first caller of close or finish emits Closed; later calls do nothing, and
            // send returns false from then on.
            if (finished.compareAndSet(false, true)) {
                // The channel is unlimited and still open here, so trySend succeeds, and closing
                // the channel then ends the stream after Closed.
                channel.trySend(im.core.network.TransportEvent.Closed(code, reason))
                channel.close()
            }
        }
    }
}
