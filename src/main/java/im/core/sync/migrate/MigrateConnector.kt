/*
 * Connects to the peer described by a migration code and completes the handshake. connect first
 * checks expiry and that the code's uid/srv match the local identity. It then hands hosts and port
 * to race, which dials every candidate in parallel on the IO dispatcher and returns the first
 * connected socket. The socket is wrapped in a MigrateChannel, which is started before hello is
 * sent and hello_ok is awaited under a timeout. Every failure after the channel exists closes it
 * before rethrowing, so only a successful result leaves an open channel, which the caller then
 * owns.
 */
package im.core.sync.migrate

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * 主动连接端：按码里的 `hosts[]` 竞速连接（取首个成功者、其余关掉）、建 [MigrateChannel]、
 * 发 hello 并等 `hello_ok`——成功则把信道交给调用方，失败则关掉信道抛 [MigrateException]。
 * 错误码复用 [MigrateFailure]（CONNECT/ACCOUNT/EXPIRED/BROKEN）。
 */
internal object MigrateConnector {
    /**
     * @param code 迁移码。
     * @param identity 本机身份（用于 hello + 校验与码的 uid/srv 一致）。
     * @param scope 信道协程所在的 scope。
     * @param now 当前时间（毫秒）；默认系统时间。
     * @param connectTimeoutMs 连接超时。
     * @param helloTimeoutMs 等 hello_ok 的超时。
     * @param readTimeoutMs 信道读超时。
     * @param pingIntervalMs ping 间隔。
     */
    suspend fun connect(
        code: MigrateCode,
        identity: MigrateIdentity,
        scope: CoroutineScope,
        now: Long = System.currentTimeMillis(),
        connectTimeoutMs: Long = 5_000,
        helloTimeoutMs: Long = 10_000,
        readTimeoutMs: Long = 10_000,
        pingIntervalMs: Long = 30_000,
    ): MigrateConnected {
        // An expiry equal to now already counts as expired: with exp 1000 and now 1000 this throws
        // EXPIRED before any network work.
        if (now >= code.exp) throw MigrateException(MigrateFailure.EXPIRED, "migration code expired")

        // 1. 选路前校验：本机与码的 uid/srv 必须相符，不相符不连（错账号）。
        if (code.uid != identity.uid || code.srv != identity.srv) {
            throw MigrateException(MigrateFailure.ACCOUNT, "account differs")
        }

        // 2. 竞速连接 hosts：取首个成功者，关掉其余。
        val socket = race(code.hosts, code.port, connectTimeoutMs)
            ?: throw MigrateException(MigrateFailure.CONNECT, "cannot connect")

        // 3. 建信道 + 发 hello + 等 hello_ok。
        val channel = MigrateChannel(
            socket.getInputStream(),
            socket.getOutputStream(),
            code.key,
            true,
            scope,
            socket,
            readTimeoutMs,
            pingIntervalMs,
        )
        // Started before the try block, so the hello below is sent, and hello_ok awaited, on a
        // running channel.
        channel.start()
        try {
            channel.send(
                buildJsonObject {
                    put("t", "hello")
                    put("v", 1)
                    put("uid", identity.uid)
                    put("srv", identity.srv)
                    put("name", identity.name)
                    put("platform", "android")
                },
            )
            val ok = withTimeout(helloTimeoutMs) { channel.expect("hello_ok") }
            // A missing, JSON-null or non-primitive name becomes an empty string, which the next
            // line replaces with the name from the code.
            val peerName = (ok["name"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull ?: ""
            return MigrateConnected(channel, peerName.ifEmpty { code.name })
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is itself a CancellationException, so this branch must
            // stay above the generic cancellation branch. That order makes it report BROKEN
            // instead of propagating as a cancellation.
            channel.close(e) // 无 hello_ok 即放弃
            throw MigrateException(MigrateFailure.BROKEN, "no hello_ok")
        } catch (e: CancellationException) {
            channel.close(null) // 被取消：关闭信道后照抛
            throw e
        } catch (e: Exception) {
            channel.close(e)
            throw e
        }
    }

    /**
     * 对 [hosts] 并发连接（共用 [timeoutMs] 的连接超时），**首个连成者**取胜，其余关掉。
     * 全败或超时返 null。
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun race(hosts: List<String>, port: Int, timeoutMs: Long): Socket? =
        withContext(Dispatchers.IO) {
            // Unlimited capacity lets trySend from any candidate succeed without suspending, so
            // neither the winning socket nor the all-failed null is dropped.
            val winners = Channel<Socket?>(capacity = Channel.UNLIMITED)
            val decided = AtomicBoolean(false)
            // Counts candidates that have not finished yet. With an empty host list it starts at
            // zero, so no null is ever sent and the wait below ends only by the outer timeout,
            // giving null.
            val pending = AtomicInteger(hosts.size)
            val jobs = hosts.map { host ->
                launch {
                    val sock = Socket()
                    try {
                        try {
                            // Blocks this coroutine's IO thread until connected or until timeoutMs
                            // elapses; the Long timeout is narrowed to Int for Socket.connect.
                            sock.connect(InetSocketAddress(host, port), timeoutMs.toInt())
                            // compareAndSet 原子决胜：只有首个连成者 cas 到 true 并交出 socket，晚到者关掉
                            if (decided.compareAndSet(false, true)) {
                                if (winners.trySend(sock).isFailure) sock.close()
                            } else {
                                sock.close()
                            }
                            // Leaves before the failure cleanup below; the finally block still
                            // decrements pending.
                            return@launch
                        } catch (_: Exception) {
                            // 该候选连不上
                        }
                        // 连不上：关 socket，不占资源
                        try {
                            sock.close()
                        } catch (_: Throwable) {
                        }
                    } finally {
                        // 最后一个结束的候选送 null，让等待方在全败时不必等到超时
                        if (pending.decrementAndGet() == 0) winners.trySend(null)
                    }
                }
            }
            // 取首个成功者；全败时收到 null（pending 归零再 trySend）。整轮再设一个外层超时兜底。
            val winner = withTimeoutOrNull(timeoutMs) { winners.receive() }
            // Cancels the remaining candidate coroutines once a winner, the all-failed null or the
            // outer timeout has been reached.
            jobs.forEach { it.cancel() } // 停其余连接尝试
            if (winner == null) {
                // 外层超时时可能已有稍后连成者，统一关掉别漏 socket；标 decided 让仍在连的也自关
                decided.set(true)
                winners.close()
                // Drains every socket queued before or at the timeout and closes it, so a
                // connection that arrived late is not leaked.
                while (true) {
                    val received = winners.tryReceive()
                    // tryReceive fails once the buffer is empty, which ends the drain.
                    if (received.isFailure) break
                    // Null entries are only the all-failed marker and carry no socket.
                    val stray = received.getOrNull() ?: continue
                    try {
                        stray.close()
                    } catch (_: Throwable) {
                    }
                }
            }
            // Either the single winning socket, which connect wraps in the channel, or null when
            // no candidate connected within timeoutMs.
            winner
        }
}
