/*
 * Opens a WebSocket by building OkHttp's internal RealWebSocket and RealCall directly, repeating
 * the setup that RealWebSocket.connect performs, and suspends the caller until the handshake
 * result is handed back. The session is created first and passed, with the continuation, into the
 * socket's listener. Afterwards the session's unbounded channel, socket reference and finished
 * flag carry all traffic. send, close and finish read and change them from any thread, and the
 * channel ends with a single Closed event.
 */
package im.data.network

import im.core.sync.SendChain
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.internal.connection.RealCall
import okhttp3.internal.ws.RealWebSocket

/**
 * WebSocket 传输层。
 */
internal class OkHttpTransport(client: OkHttpClient) {

    // 与 API client 共用连接池；read timeout 60s，无 callTimeout。
    private val client = client.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()

    /** 建立 WebSocket 连接；握手结果经 [SendChain] 交回协程。 */
    suspend fun open(): OkHttpSession = suspendCancellableCoroutine { cont ->
        val ws = OkHttpSession()
        val request = Request.Builder().url("wss://chat-server.example/ws").build()
        // The arguments are the shared task runner, the request, a listener built from the session
        // and the continuation, a random source for the key, and a ping interval of 0, which
        // disables pings. The compression threshold comes from the client.
        val webSocket = RealWebSocket(
            okhttp3.internal.concurrent.TaskRunner.INSTANCE,
            request,
            SendChain(ws, cont),
            java.util.Random(),
            0,
            client.minWebSocketMessageToCompress,
        )

        // 握手：同 RealWebSocket.connect() 的逻辑
        if (request.header("Sec-WebSocket-Extensions") != null) {
            // The failure goes through the socket, so it reaches the listener instead of being
            // thrown from here.
            webSocket.failWebSocket(java.net.ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"), null)
        } else {
            val newBuilder = client.newBuilder()
                .eventListenerFactory { EventListener.NONE }
            // This is a mutable copy of the HTTP/1.1-only list, since the upgrade handshake needs
            // HTTP/1.1.
            val protocols = RealWebSocket.ONLY_HTTP1.toMutableList()
            // These checks repeat the validation OkHttpClient.Builder.protocols() performs,
            // because the field is assigned directly below instead of through that setter.
            require(protocols.contains(Protocol.H2_PRIOR_KNOWLEDGE) || protocols.contains(Protocol.HTTP_1_1)) {
                "protocols must contain h2_prior_knowledge or http/1.1: $protocols"
            }
            require(!protocols.contains(Protocol.H2_PRIOR_KNOWLEDGE) || protocols.size <= 1) {
                "protocols containing h2_prior_knowledge cannot use other protocols: $protocols"
            }
            require(!protocols.contains(Protocol.HTTP_1_0)) { "protocols must not contain http/1.0: $protocols" }
            require(!(protocols as List<Protocol?>).contains(null)) { "protocols must not contain null" }
            protocols.remove(Protocol.SPDY_3)
            if (protocols != newBuilder.protocols) {
                // As that setter does, the route database is dropped when the protocol list
                // changes.
                newBuilder.routeDatabase = null
            }
            newBuilder.protocols = Collections.unmodifiableList(protocols)
            // This shadows the class-level client, and only this upgrade call uses it.
            val client = newBuilder.build()
            val request = request.newBuilder()
                .header("Upgrade", "websocket")
                .header("Connection", "Upgrade")
                .header("Sec-WebSocket-Key", webSocket.key)
                .header("Sec-WebSocket-Version", "13")
                .header("Sec-WebSocket-Extensions", "permessage-deflate")
                .build()
            // forWebSocket marks the call as a WebSocket upgrade in OkHttp.
            val call = RealCall(client, request, forWebSocket = true)
            // It is set before enqueue so that webSocket.cancel() has a call to cancel.
            webSocket.call = call
            call.enqueue(SendChain(webSocket, request))
        }

        // Cancelling the waiting coroutine cancels the socket and its call.
        cont.invokeOnCancellation { webSocket.cancel() }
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
            // The reason is cut to 100 characters for the socket. finish still records the full
            // reason, and it runs even when no socket was set.
            socket?.close(code, reason.take(100))
            finish(code, reason)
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
