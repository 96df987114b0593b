// Server stand-in: the in-memory server the app talks to here (HTTP API under /api/v1, WebSocket at /ws, object storage) on one port, and the same over https on a second (the release files).
package im.stub.server

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** An API error: answered as the envelope `{code, msg, data}`. */
class ApiError(val code: Int, msg: String, val data: JsonElement? = null) : Exception(msg)

/** A non-envelope answer (object storage, manifests, pages). */
class Raw(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

/** A body written as it is produced (text/event-stream); the connection closes after it. */
class Streamed(val type: String, val write: (OutputStream) -> Unit)

class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val bytes: ByteArray,
) {
    fun header(name: String): String? = headers[name.lowercase()]
    val json: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(bytes.decodeToString()) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap())
    }
}

/** One call being answered: the request, the path parameters and, when signed in, the caller. */
class Call(val server: StubServer, val req: Req, private val params: Map<String, String>) {
    val s: Store get() = server.store
    var token: Token? = null
    val me: User get() = s.users.getValue(token!!.userId)
    val body: JsonObject get() = req.json
    fun p(name: String): Long = params[name]?.toLongOrNull() ?: throw ApiError(1000, "bad $name")
    fun ps(name: String): String = params.getValue(name)
    fun q(name: String): String? = req.query[name]?.takeIf { it.isNotEmpty() }
    fun ql(name: String): Long? = q(name)?.toLongOrNull()
}

class Route(val method: String, val parts: List<String>, val authed: Boolean, val handler: Call.() -> Any?)

/** The routes the API answers; each area file adds its own. */
class Routes {
    val list = ArrayList<Route>()
    fun get(path: String, authed: Boolean = true, h: Call.() -> Any?) = add("GET", path, authed, h)
    fun post(path: String, authed: Boolean = true, h: Call.() -> Any?) = add("POST", path, authed, h)
    fun put(path: String, authed: Boolean = true, h: Call.() -> Any?) = add("PUT", path, authed, h)
    fun patch(path: String, authed: Boolean = true, h: Call.() -> Any?) = add("PATCH", path, authed, h)
    fun delete(path: String, authed: Boolean = true, h: Call.() -> Any?) = add("DELETE", path, authed, h)
    private fun add(m: String, path: String, authed: Boolean, h: Call.() -> Any?) {
        list += Route(m, path.trim('/').split('/'), authed, h)
    }

    fun match(method: String, path: String): Pair<Route, Map<String, String>>? {
        val segs = path.trim('/').split('/')
        for (r in list) {
            if (r.method != method || r.parts.size != segs.size) continue
            val params = HashMap<String, String>()
            var ok = true
            for (i in segs.indices) {
                val part = r.parts[i]
                if (part.startsWith("{")) params[part.trim('{', '}')] = segs[i]
                else if (part != segs[i]) { ok = false; break }
            }
            if (ok) return r to params
        }
        return null
    }
}

/**
 * The server stand-in. [start] binds 127.0.0.1 (port 0 = any free port); [url] is what the app's
 * `im.server` setting takes. Everything lives in [store] for the run; SMS codes go to the log and
 * to [lastSmsCode].
 */
class StubServer private constructor(private val socket: ServerSocket, private val tlsSocket: ServerSocket) {
    val url: String = "http://127.0.0.1:${socket.localPort}"
    /** The same stand-in over https (the release files, whose URLs must be https); its certificate is [TLS_STORE]. */
    val tlsUrl: String = "https://127.0.0.1:${tlsSocket.localPort}"
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    internal val conns = ConcurrentHashMap.newKeySet<WsConn>()
    @Volatile private var running = true

    /** Access tokens live this long; tests may shorten it to see `2001` and a refresh. */
    @Volatile var accessTtlMs = 2 * 3600_000L
    @Volatile var refreshTtlMs = 30 * 24 * 3600_000L
    /** Tests may set a latch to hold uploads to object storage (at most 30 s) while they pause or cancel a running transfer. */
    @Volatile var holdUploads: CountDownLatch? = null

    val store = Store(this)
    private val routes = Routes().apply { authRoutes(); chatRoutes(); peopleRoutes(); workRoutes(); liveRoutes(); fileRoutes(); assistantRoutes() }

    /** The last SMS code sent to [phone] (any purpose), as written to the log. */
    fun lastSmsCode(phone: String): String? = synchronized(store) { store.smsCodes[phone]?.code }

    fun log(line: String) = println("[stub-server] $line")

    init {
        for (listener in listOf(socket, tlsSocket)) pool.execute {
            while (running) {
                val s = try { listener.accept() } catch (e: IOException) { break }
                sockets += s
                pool.execute { serve(s) }
            }
        }
    }

    fun stop() {
        running = false
        runCatching { socket.close() }
        runCatching { tlsSocket.close() }
        sockets.forEach { runCatching { it.close() } }
        pool.shutdownNow()
    }

    private fun serve(sock: Socket) {
        try {
            sock.tcpNoDelay = true
            val input = BufferedInputStream(sock.getInputStream())
            val out = sock.getOutputStream()
            while (running) {
                val line = readLine(input) ?: break
                if (line.isEmpty()) continue
                val (method, target) = line.split(' ').let { it[0] to it.getOrElse(1) { "/" } }
                val headers = HashMap<String, String>()
                while (true) {
                    val h = readLine(input) ?: return
                    if (h.isEmpty()) break
                    val i = h.indexOf(':')
                    // A header name seen twice keeps only its last value here, while HTTP allows
                    // repeated field lines of one name to be joined into one comma-separated list.
                    if (i > 0) headers[h.substring(0, i).trim().lowercase()] = h.substring(i + 1).trim()
                }
                val path = target.substringBefore('?')
                val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
                    dec(it.substringBefore('=')) to dec(it.substringAfter('=', ""))
                }
                // Only the Upgrade header is checked here. RFC 6455 also has a server require
                // Connection: Upgrade and Sec-WebSocket-Version 13, and refuse the handshake
                // otherwise, while here any such request switches protocols.
                if (path == "/ws" && headers["upgrade"].equals("websocket", true)) {
                    WsConn(this, sock, input, out).run(headers["sec-websocket-key"].orEmpty())
                    return
                }
                // A request carrying Expect: 100-continue gets no interim 100 Continue before its
                // body is read, which HTTP/1.1 asks a server to send, so such a client has to stop
                // waiting on its own before it sends the body.
                val body = readBody(input, headers)
                val req = Req(method, path, query, headers, body)
                // Keep-alive rests only on a Connection: close header. The HTTP version in the
                // request line is never read, so an HTTP/1.0 request without keep-alive still
                // finds the connection held open, where HTTP/1.1 rules would close it after the
                // response.
                val keep = !headers["connection"].equals("close", true)
                when (val answer = answer(req)) {
                    is Streamed -> {
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: ${answer.type}\r\nCache-Control: no-cache\r\n" +
                            "Connection: close\r\n\r\n").toByteArray())
                        out.flush()
                        runCatching { answer.write(out) }
                        out.flush()
                        return
                    }
                    is Raw -> {
                        val sb = StringBuilder("HTTP/1.1 ${answer.status} ${reason(answer.status)}\r\n")
                        sb.append("Content-Type: ${answer.type}\r\nContent-Length: ${answer.body.size}\r\n")
                        answer.headers.forEach { (k, v) -> sb.append("$k: $v\r\n") }
                        if (!keep) sb.append("Connection: close\r\n")
                        sb.append("\r\n")
                        out.write(sb.toString().toByteArray())
                        if (method != "HEAD") out.write(answer.body)
                        out.flush()
                    }
                    else -> Unit
                }
                if (!keep) return
            }
        } catch (_: IOException) {
        } finally {
            sockets -= sock
            runCatching { sock.close() }
        }
    }

    /** Answers one HTTP request: the API under /api/v1 in the envelope, the rest raw. */
    private fun answer(req: Req): Any {
        if (req.method == "PUT" && req.path.startsWith("/oss/")) holdUploads?.await(30, TimeUnit.SECONDS)
        if (!req.path.startsWith("/api/v1/")) return synchronized(store) {
            try { store.rawRequest(req) } catch (e: ApiError) { Raw(if (e.code == 404) 404 else 403, "text/plain", (e.message ?: "").toByteArray()) }
            catch (e: Exception) { log("${req.method} ${req.path} failed: $e"); Raw(500, "text/plain", e.toString().toByteArray()) }
        }
        val path = req.path.removePrefix("/api/v1")
        val (route, params) = routes.match(req.method, path) ?: return envelope(404, "no such endpoint: ${req.method} $path", null)
        val call = Call(this, req, params)
        val result = synchronized(store) {
            try {
                if (route.authed) call.token = store.authorize(req)
                val data = route.handler(call)
                if (data is Streamed || data is Raw) return data
                envelope(0, "ok", j(data))
            } catch (e: ApiError) {
                envelope(e.code, e.message ?: "", e.data)
            } catch (e: Exception) {
                log("${req.method} ${req.path} failed: $e")
                envelope(1, "server error: $e", null)
            }
        }
        return result
    }

    private fun envelope(code: Int, msg: String, data: JsonElement?): Raw {
        val o = o("code" to code, "msg" to msg, "data" to (data ?: JsonNull))
        // the app reads an error from a non-2xx status, then takes the envelope code
        return Raw(if (code == 0) 200 else 400, "application/json; charset=utf-8", o.toString().toByteArray())
    }

    /** Sends [cmd] with [data] to every open connection of [userId] but [except]. */
    fun push(userId: Long, cmd: String, data: JsonElement, except: WsConn? = null) {
        for (c in conns) if (c.userId == userId && c !== except) c.send(o("ver" to 1, "cmd" to cmd, "seq" to 0, "data" to data))
    }

    /** A NOTIFY push of [event] to [userIds]. */
    fun notify(userIds: Collection<Long>, event: String, payload: Any?) {
        val data = o("event" to event, "ts" to now(), "payload" to j(payload))
        userIds.toSet().forEach { push(it, "NOTIFY", data) }
    }

    companion object {
        /** The https listener's key and self-signed certificate (for 127.0.0.1), a PKCS12 store with password [TLS_PASSWORD]. */
        const val TLS_STORE = "/im/stub/server/tls.p12"
        const val TLS_PASSWORD = "stand-in"

        fun start(port: Int = 0): StubServer {
            val keys = java.security.KeyStore.getInstance("PKCS12").apply {
                StubServer::class.java.getResourceAsStream(TLS_STORE)!!.use { load(it, TLS_PASSWORD.toCharArray()) }
            }
            val tls = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, TLS_PASSWORD.toCharArray()) }.keyManagers, null, null)
            }
            val loopback = InetAddress.getByName("127.0.0.1")
            return StubServer(ServerSocket(port, 50, loopback), tls.serverSocketFactory.createServerSocket(0, 50, loopback))
        }

        /** Starts the stand-in on port 8080 (or the first argument) and prints how to use it. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
            println("Server stand-in at ${server.url}  (API ${server.url}/api/v1, WebSocket ${server.url.replace("http", "ws")}/ws)")
            println("Point the app at it: system property im.server=${server.url} (an emulator reaches the host as 10.0.2.2).")
            println("Seeded accounts (phone / password):")
            synchronized(server.store) { server.store.seedSummary().forEach { println("  $it") } }
            println("SMS codes are not sent anywhere: each one is printed here as \"SMS code for <phone>: <code>\".")
            println("Captcha tickets: GET ${server.url}/captcha gives one; any ticket starting with \"stub-\" passes.")
            Thread.currentThread().join()
        }

        private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
        /**
         * Any status not listed takes the phrase Status, so an error envelope goes out as HTTP/1.1
         * 400 Status and a failure as 500 Status. HTTP/1.1 clients are to ignore the reason
         * phrase, so only the number counts.
         */
        private fun reason(code: Int) = when (code) {
            200 -> "OK"; 206 -> "Partial Content"; 304 -> "Not Modified"; 403 -> "Forbidden"; 404 -> "Not Found"
            416 -> "Range Not Satisfiable"; else -> "Status"
        }

        internal fun readLine(input: InputStream): String? {
            val buf = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) return if (buf.size() == 0) null else buf.toString(Charsets.UTF_8)
                if (b == '\n'.code) break
                if (b != '\r'.code) buf.write(b)
            }
            return buf.toString(Charsets.UTF_8)
        }

        private fun readBody(input: InputStream, headers: Map<String, String>): ByteArray {
            if (headers["transfer-encoding"].equals("chunked", true)) {
                val out = ByteArrayOutputStream()
                while (true) {
                    val size = (readLine(input) ?: "0").substringBefore(';').trim().toInt(16)
                    if (size == 0) { while ((readLine(input) ?: "").isNotEmpty()) Unit; break }
                    out.write(input.readNBytes(size))
                    readLine(input)
                }
                return out.toByteArray()
            }
            val len = headers["content-length"]?.toIntOrNull() ?: 0
            return if (len > 0) input.readNBytes(len) else ByteArray(0)
        }

        internal fun wsAccept(key: String): String = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
        )
    }
}

fun now(): Long = System.currentTimeMillis()
