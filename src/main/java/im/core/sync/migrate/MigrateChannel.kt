/*
 * Turns a socket's streams into an encrypted, length-framed message channel that also keeps the
 * link alive. Outgoing JSON messages and data chunks get a one-byte kind prefix, are sealed with
 * AES-GCM under a nonce built from a direction tag and a per-frame counter, and are written as a
 * 4-byte big-endian length plus ciphertext. A background read loop opens incoming frames in order,
 * drops pings and queues the rest for receive(), while a keepalive loop sends pings and watches
 * for silence. start() must run before receive() can yield anything, and every failure path ends
 * in the one-shot close().
 */
package im.core.sync.migrate

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 迁移数据连接：在 socket 之上构建分帧 + AES-GCM 加密 + 应用层心跳保活。
 *
 * 应用层心跳：距上次写出满 [pingIntervalMs] 即发一次 ping；若超过 [idleTimeoutMs] 未收任何帧则判定对端失联。
 * 所有写串在 [writeLock] 下，保证 nonce 序号与出线顺序一致。
 */
class MigrateChannel(
    private val input: InputStream,      // data socket 输入流（接收侧）
    private val output: OutputStream,    // data socket 输出流（发送侧）
    private val key: ByteArray,          // 会话派生的 AEAD key
    private val initiator: Boolean,      // true = 主动连接方；决定 direction 标签
    private val scope: CoroutineScope,   // 外部作用域，驱动读循环与保活循环
    private val closeable: Socket,       // 底层 socket（close() 时一并关闭）
    private val pingIntervalMs: Long,    // 发 ping 的间隔
    private val idleTimeoutMs: Long,     // 无任何入站帧超过此时长即判失联
) {
    private val now: () -> Long = System::currentTimeMillis  // 墙钟

    // 方向标签：发送方向 vs 接收方向。initiator=true 时本侧发 1、收 2，反之亦然。
    private val sendDir = if (initiator) 1 else 2
    private val recvDir = if (initiator) 2 else 1

    private val writeLock = Mutex()         // 串行化所有写
    private val inbox = Channel<MigratePlain>(64)  // 解密后的应用帧队列（容量 64，写满时读循环挂起做 backpressure；心跳已在入队前忽略）
    private val closed = CompletableDeferred<Exception?>()  // 关闭结果（null = 主动关闭；否则为远端/异常原因）
    private var sendSeq = 0L   // 下一条发送帧的 seq，从 0 起
    private var recvSeq = 0L   // 期望接收的下一条 seq，从 0 起
    @Volatile private var lastSent = now()      // 最近一次成功写出的时间（含 ping）
    @Volatile private var lastReceived = now()  // 最近一次收到合法帧的时间（inbox.send 结束时也会刷新）
    @Volatile private var waitingConsumer = false // 读循环正阻在 inbox.send（backpressure）→ 不是失联，保活不得关掉
    private val jobs = ArrayList<Job>()          // 读循环与保活循环，close() 时一并取消

    /** 启动读循环（IO 线程）与保活循环。 */
    fun start() {
        jobs += scope.launch(Dispatchers.IO) { readLoop() }
        // 保活循环：每轮按 min(1s, pingIntervalMs) 唤醒一次，检查关闭、补发 ping 与空闲超时
        jobs += scope.launch {
            // With pingIntervalMs of 300 the loop wakes every 300 ms; with 5000 it wakes every
            // second, so ping and idle checks lag by at most one poll.
            val poll = minOf(1_000L, pingIntervalMs)
            while (!closed.isCompleted) {
                delay(poll)
                val t = now()
                if (t - lastSent >= pingIntervalMs) {
                    try { send(PING) } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // If the ping failed inside write, the channel is already closed there;
                        // this second close is then a no-op because closed completes only once.
                        close(e)
                    }
                }
                // 空闲超时只针对「正在收、队列已空」的失联。若读循环正阻在 inbox.send（waitingConsumer），
                // 是消费方还没取走上一帧，并非失联，不关连接。
                if (!waitingConsumer && t - lastReceived > idleTimeoutMs) {
                    // close cancels this loop's own job too, so the next delay throws
                    // CancellationException and the loop ends.
                    close(MigrateException(MigrateFailure.BROKEN, "no frame for ${idleTimeoutMs}ms"))
                }
            }
        }
    }

    /** 挂起接收下一条解密应用帧。ping 不入队（在读循环入口被忽略）；通道关闭后抛出关闭原因。 */
    suspend fun receive(): MigratePlain =
        inbox.receiveCatching().getOrNull() ?: throw (closed.takeIf { it.isCompleted }?.getCompleted()
            ?: MigrateException(MigrateFailure.BROKEN, "channel closed"))

    /**
     * Receives the next frame, which must be the JSON message [t]; a bye from the peer ends the
     * migration with the failure it names.
     */
    suspend fun expect(t: String): JsonObject {
        val frame = receive()
        if (frame is MigratePlain.Json && frame.t == t) return frame.obj
        if (frame is MigratePlain.Json && frame.t == "bye") {
            val reason = (frame.obj["reason"] as? JsonPrimitive)?.contentOrNull
            throw when (reason) {
                "account" -> MigrateException(MigrateFailure.ACCOUNT, "peer: another account")
                "space" -> MigrateException(MigrateFailure.SPACE, frame.obj.long("need").toString())
                "cancel" -> MigrateException(MigrateFailure.PEER_CANCEL, "peer cancelled")
                else -> MigrateException(MigrateFailure.BROKEN, "peer left: $reason")
            }
        }
        throw MigrateException(MigrateFailure.BROKEN, "expected $t")
    }

    /** 发应用帧 [obj]（kind=1，auto-seq）。加密 + 分帧 + 写出整条流程由 [write] 完成（含 writeLock 串行化）。 */
    suspend fun send(obj: JsonObject) {
        val json = obj.toString().toByteArray(Charsets.UTF_8)
        val plain = ByteArray(json.size + 1)
        // Kind byte 1 marks a JSON frame; {"t":"ping"} (12 UTF-8 bytes) becomes a 13-byte
        // plaintext.
        plain[0] = 1
        json.copyInto(plain, 1)
        write(plain)
    }

    /**
     * 发加密数据分块（kind=2）：明文为 `[2][index u32 BE][data 前 length 字节]`。
     * 与 [send] 共享 [sendSeq]（AEAD nonce 逐帧唯一），[index] 由调用方负责。
     */
    suspend fun sendChunk(index: Int, data: ByteArray, length: Int) {
        require(length <= 524_288)
        // For index 7 with 3 data bytes the body is 02 00 00 00 07 followed by those 3 bytes, 8
        // bytes in all.
        val body = ByteBuffer.allocate(length + 5).put(2).putInt(index).put(data, 0, length).array()
        write(body)
    }

    /** 正常收尾：发 `{"t":"bye",...}` 并短暂等对端关闭，然后关闭连接。 */
    suspend fun bye(reason: String? = null, need: Long? = null) {
        try {
            send(buildJsonObject {
                put("t", "bye")
                // A null reason is written as JSON null, so the "reason" key is always present.
                put("reason", reason)
                if (need != null) put("need", need)
            })
            // 短暂等对端关闭；超时则放弃，不阻塞调用协程
            withTimeoutOrNull(1_000) { closed.await() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // 对端已失败 / 已关闭；仍须执行下面的 close(null)
        }
        // If the peer closed first or a loop failed, closed already holds that cause and this null
        // is ignored.
        close(null)
    }

    /** 关闭底层 socket；传入 null 表示主动关闭，否则为异常原因。 */
    fun close(cause: Exception?) {
        // Only the first caller wins the complete, so the teardown below runs exactly once however
        // many paths race to close.
        if (closed.complete(cause)) {
            // Closing inbox makes waiting and later receive() calls fall through to the stored
            // cause.
            inbox.close()
            try {
                closeable.close()
            } catch (_: Exception) {
                // 底层已回收
            }
            jobs.forEach { it.cancel() }
        }
    }

    private suspend fun write(plaintext: ByteArray) {
        // Checked before taking the lock, so an oversize frame fails locally without using a
        // sequence number or closing the channel.
        if (plaintext.size > 1_048_576) {
            throw MigrateException(MigrateFailure.LOCAL, "plaintext too large ${plaintext.size}")
        }
        writeLock.withLock {
            if (closed.isCompleted) throw MigrateException(MigrateFailure.BROKEN, "channel closed")
            // 在 writeLock 下加密，使 nonce 与出线字节序一致（多写者会把 AEAD seq 打乱）
            val aes = Cipher.getInstance("AES/GCM/NoPadding")
            // Nonce is the 4-byte direction then the 8-byte counter; the initiator's third frame
            // uses 00 00 00 01 followed by 00 00 00 00 00 00 00 02, and the other side uses
            // direction 2, so the two sides never share a nonce under the same key.
            val nonce = ByteBuffer.allocate(12).putInt(sendDir).putLong(sendSeq).array()
            aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            val cipher = aes.doFinal(plaintext)
            sendSeq++
            try {
                withContext(Dispatchers.IO) {
                    // The length prefix counts the ciphertext including the 16-byte GCM tag, i.e.
                    // plaintext size plus 16.
                    output.write(ByteBuffer.allocate(4).putInt(cipher.size).array())
                    output.write(cipher)
                    output.flush()
                }
            } catch (e: Exception) {
                val ex = MigrateException(MigrateFailure.BROKEN, "write failed: ${e.message}", e)
                close(ex)
                throw ex
            }
            // Set only after a successful flush, so a failed write never postpones the next ping.
            lastSent = now()
        }
    }

    private suspend fun readLoop() {
        try {
            while (true) {
                val buf = readSealed(input)
                    ?: throw MigrateException(MigrateFailure.BROKEN, "peer closed")
                // recvDir and recvSeq mirror the peer's sendDir and sendSeq, so each frame is
                // opened with the nonce it was sealed under; any exception ends the loop through
                // the catches below.
                val plain = MigrateCipher.open(recvDir, recvSeq, key, buf)
                // Advances for ping frames as well, matching the sender, which counts pings like
                // any other frame.
                recvSeq++
                lastReceived = now()
                val parsed = parsePlain(plain)
                if (parsed is MigratePlain.Json && parsed.t == "ping") continue // 保活帧：丢弃，不入队（也无 ack）
                // backpressure：队列满时读循环挂起
                // waitingConsumer 告诉保活循环：这阵不读是在等消费方取帧，不是失联
                waitingConsumer = true
                try {
                    inbox.send(parsed)
                } finally {
                    waitingConsumer = false
                    // Refreshing after the hand-off restarts the idle clock, so time spent blocked
                    // on a slow consumer is not counted as silence.
                    lastReceived = now()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: MigrateException) {
            // Any non-cancellation failure, including the peer's end of stream, becomes the cause
            // that receive() later throws.
            close(e)
        } catch (e: Exception) {
            close(MigrateException(MigrateFailure.BROKEN, "read failed: ${e.message}", e))
        }
    }

    companion object {
        /** 心跳包（{"t":"ping"}）的复用实例。 */
        private val PING = buildJsonObject { put("t", "ping") }
    }
}

/** Reads one frame: a 4-byte big-endian length, then that many sealed bytes; null at end of stream. */
private fun readSealed(input: InputStream): ByteArray? {
    val head = ByteArray(4)
    if (!readFully(input, head)) return null
    val length = ByteBuffer.wrap(head).int
    if (length < 16 || length > 1_048_576 + 16) throw MigrateException(MigrateFailure.BROKEN, "bad frame length $length")
    val body = ByteArray(length)
    if (!readFully(input, body)) throw MigrateException(MigrateFailure.BROKEN, "peer closed inside a frame")
    return body
}

/** Fills [buf]; false when the stream ends before the first byte. */
private fun readFully(input: InputStream, buf: ByteArray): Boolean {
    var off = 0
    while (off < buf.size) {
        val n = input.read(buf, off, buf.size - off)
        if (n < 0) {
            if (off == 0) return false
            throw MigrateException(MigrateFailure.BROKEN, "peer closed inside a frame")
        }
        off += n
    }
    return true
}

/** Splits an opened frame by its kind byte: 1 a JSON message, 2 a data chunk. */
private fun parsePlain(plain: ByteArray): MigratePlain = when (plain.firstOrNull()?.toInt()) {
    1 -> {
        val obj = MigrateJson.parse(String(plain, 1, plain.size - 1, Charsets.UTF_8)) as? JsonObject
            ?: throw MigrateException(MigrateFailure.BROKEN, "frame is not an object")
        MigratePlain.Json(obj.str("t"), obj)
    }
    2 -> {
        if (plain.size < 5) throw MigrateException(MigrateFailure.BROKEN, "short chunk")
        MigratePlain.Chunk(ByteBuffer.wrap(plain, 1, 4).int, plain.copyOfRange(5, plain.size))
    }
    else -> throw MigrateException(MigrateFailure.BROKEN, "unknown frame kind")
}
