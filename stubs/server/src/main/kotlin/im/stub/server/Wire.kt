// Server stand-in: JSON helpers (snake_case objects) and the WebSocket connection (one JSON packet a frame).
package im.stub.server

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Something that writes itself as a JSON object (the DTO shapes the app decodes). */
interface Wire { fun wire(viewer: Long = 0L): JsonElement }

fun j(v: Any?): JsonElement = when (v) {
    null, Unit -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Wire -> v.wire()
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    is Array<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}

/** A JSON object; pairs whose value is null are left out, so the app takes its defaults. */
fun o(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.filter { it.second != null }.associate { it.first to j(it.second) })

fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() ?: it.contentOrNull?.toLongOrNull() }
fun JsonObject.int(k: String): Int? = long(k)?.toInt()
fun JsonObject.dbl(k: String): Double? = (this[k] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }
fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.longOrNull?.let { n -> n != 0L } }
fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
fun JsonObject.arr(k: String): List<JsonElement> = (this[k] as? JsonArray).orEmpty()
fun JsonObject.longs(k: String): List<Long> = arr(k).mapNotNull { (it as? JsonPrimitive)?.let { p -> p.longOrNull ?: p.contentOrNull?.toLongOrNull() } }
fun JsonObject.strs(k: String): List<String> = arr(k).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
fun JsonObject.need(k: String): String = str(k)?.takeIf { it.isNotBlank() } ?: throw ApiError(1000, "missing $k")

/**
 * One WebSocket connection at /ws. Frames from the app are masked text frames each holding one
 * packet `{ver, cmd, seq, code, msg, data}`; answers carry the request's seq and cmd + `_RESP`
 * (AUTH -> AUTH_RESP); pushes carry seq 0. No extensions are agreed (no permessage-deflate).
 */
class WsConn(private val server: StubServer, private val sock: Socket, private val input: InputStream, private val out: OutputStream) {
    @Volatile var userId = 0L
    @Volatile var deviceId = ""
    @Volatile var token: Token? = null
    private val writeLock = Any()

    fun run(key: String) {
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: ${StubServer.wsAccept(key)}\r\n\r\n").toByteArray())
        out.flush()
        server.conns += this
        try {
            while (true) {
                val (op, payload) = readFrame() ?: break
                when (op) {
                    // Text is decoded without a UTF-8 check, so malformed bytes become replacement
                    // characters, whereas RFC 6455 has an endpoint fail the connection on invalid
                    // UTF-8.
                    1 -> onText(payload.decodeToString())
                    8 -> { frame(8, payload.take(2).toByteArray()); break }
                    9 -> frame(10, payload)
                    else -> Unit
                }
            }
        } catch (_: IOException) {
        } finally {
            server.conns -= this
            runCatching { sock.close() }
        }
    }

    private fun onText(text: String) {
        val pkt = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return
        val cmd = pkt.str("cmd") ?: return
        val seq = pkt.long("seq") ?: 0L
        val data = pkt["data"] as? JsonObject ?: JsonObject(emptyMap())
        val answer = synchronized(server.store) {
            try {
                server.store.onPacket(this, cmd, data)?.let { Triple(0, "ok", it) }
            } catch (e: ApiError) {
                Triple(e.code, e.message ?: "", e.data ?: JsonNull)
            } catch (e: Exception) {
                server.log("$cmd failed: $e")
                Triple(1, "server error: $e", JsonNull)
            }
        } ?: return
        val replyCmd = if (cmd == "AUTH") "AUTH_RESP" else cmd + "_RESP"
        val (code, msg, body) = answer
        send(o("ver" to 1, "cmd" to replyCmd, "seq" to seq, "code" to code, "msg" to msg, "data" to body))
        if (code != 0 && cmd == "AUTH") close(1008, "auth failed")
    }

    fun send(packet: JsonObject) = runCatching { frame(1, packet.toString().toByteArray()) }.isSuccess

    fun close(code: Int, reason: String) {
        runCatching {
            frame(8, byteArrayOf((code shr 8).toByte(), code.toByte()) + reason.take(100).toByteArray())
            sock.close()
        }
    }

    private fun frame(op: Int, payload: ByteArray) = synchronized(writeLock) {
        out.write(0x80 or op)
        when {
            payload.size < 126 -> out.write(payload.size)
            payload.size < 65536 -> { out.write(126); out.write(payload.size shr 8); out.write(payload.size and 0xff) }
            else -> { out.write(127); for (i in 7 downTo 0) out.write(((payload.size.toLong() shr (8 * i)) and 0xff).toInt()) }
        }
        out.write(payload)
        out.flush()
    }

    /** One whole message (continuation frames joined): opcode and unmasked payload; null at the end. */
    private fun readFrame(): Pair<Int, ByteArray>? {
        var opcode = -1
        var data = ByteArray(0)
        while (true) {
            val b0 = input.read()
            if (b0 < 0) return null
            val b1 = input.read()
            if (b1 < 0) return null
            var len = (b1 and 0x7f).toLong()
            if (len == 126L) len = ((input.read() shl 8) or input.read()).toLong()
            else if (len == 127L) { len = 0; repeat(8) { len = (len shl 8) or input.read().toLong() } }
            // An unmasked frame is read as it is here, while RFC 6455 has a server close the
            // connection on any client frame that is not masked.
            val mask = if (b1 and 0x80 != 0) input.readNBytes(4) else null
            val payload = input.readNBytes(len.toInt())
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            // Only the low four bits are kept, so a frame with a reserved bit set passes as a
            // plain frame, while RFC 6455 fails the connection when a reserved bit is set and no
            // extension was agreed.
            val op = b0 and 0x0f
            if (op >= 8) return op to payload
            if (op != 0) opcode = op
            data += payload
            if (b0 and 0x80 != 0) return opcode to data
        }
    }
}
