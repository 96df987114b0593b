/*
 * The long connection of one account: a WebSocket opened through OkHttpTransport carrying one
 * JSON Packet a text frame. Each round takes a fresh access token, opens the socket, sends AUTH
 * (seq 1) and waits for AUTH_RESP, then reads frames until the socket closes: a frame whose seq
 * matches a pending request completes it, a KICK ends the connection for good, and every other
 * frame is a push. A heartbeat PINGs every heartbeatInterval seconds while connected. A dropped
 * connection is retried with a doubling backoff capped at maxBackoffMs; probe() cuts the wait
 * short. Listeners hear connect, disconnect and stop in order.
 */
package im.core.network

import im.core.model.ApiException
import im.core.model.ImLog
import im.core.protocol.AuthReq
import im.core.protocol.AuthResp
import im.core.protocol.Kicked
import im.core.protocol.Packet
import im.core.protocol.ProtocolJson
import im.core.protocol.dataAs
import im.core.protocol.encodeJson
import im.data.network.ImHttp
import im.data.network.OkHttpTransport
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement

class ImConnection(
    private val transport: OkHttpTransport,
    private val http: ImHttp,
    private val device: DeviceInfo,
    private val scope: CoroutineScope,
    private val config: ConnectionConfig,
) {
    /** Connection events, delivered one at a time in the order they happened. */
    interface Listener {
        suspend fun onConnected(auth: AuthResp)
        suspend fun onDisconnected()
        suspend fun onStopped(reason: StopReason)
    }

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /** Server pushes (NEW_MSG, READ_UPDATE, NOTIFY, ...); no replay. */
    private val _pushes = MutableSharedFlow<Packet>(extraBufferCapacity = 64)
    val pushes: SharedFlow<Packet> = _pushes.asSharedFlow()

    val listeners = CopyOnWriteArrayList<Listener>()

    /** The live, authenticated connection; null while connecting, waiting or stopped. */
    @Volatile internal var active: Active? = null

    /** The last kick the server sent, kept after the connection stops. */
    @Volatile var lastKick: Kicked? = null

    private val woken = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private var loop: Job? = null
    private var lastDispatch: Job? = null

    /** Starts the connect loop once. */
    @Synchronized
    fun start() {
        if (loop == null) loop = scope.launch(block = StartLoop(this))
    }

    /** Ends the connection for good (logout): no reconnect, listeners hear onStopped(LOGGED_OUT). */
    suspend fun stop() {
        active?.session?.close(1000, "logout")
        synchronized(this) { loop }?.cancelAndJoin()
        if (_state.value !is ConnectionState.Stopped) enterStopped(StopReason.LOGGED_OUT)
    }

    /** Tears the socket and the loop down without telling listeners. */
    fun close() {
        synchronized(this) { loop?.cancel() }
        active?.session?.close(1000, "closed")
    }

    /**
     * Checks the live connection with one PING; an unanswered probe closes it so that the loop
     * reconnects. With no connection it wakes a waiting retry instead.
     */
    fun probe() {
        val a = active
        if (a == null) {
            woken.tryEmit(Unit)
            return
        }
        scope.launch {
            a.ponged = false
            ProbeAction(this@ImConnection, a)()
            if (!a.ponged && active === a) a.session.close(4002, "probe timeout")
        }
    }

    /**
     * Sends [cmd] with a fresh seq and waits up to [timeoutMs] for the reply with the same seq. A
     * non-zero reply code throws [ApiException]; a failure is logged unless [quiet].
     */
    suspend fun request(cmd: String, data: JsonElement?, timeoutMs: Long, quiet: Boolean): Packet {
        val a = active ?: throw DisconnectedException()
        val seq = a.nextSeq.getAndIncrement()
        val deferred = CompletableDeferred<Packet>()
        a.pending[seq] = deferred
        try {
            if (!a.session.send(encode(Packet(cmd, seq, data)))) throw DisconnectedException()
            val reply = withTimeoutOrNull(timeoutMs) { RequestAwaiter(deferred)() }
                ?: throw RequestTimeoutException("$cmd timed out after $timeoutMs ms")
            val code = reply.code ?: 0
            if (code != 0) throw ApiException(code, reply.msg.orEmpty())
            return reply
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!quiet) ImLog.sink.log('W', "ImConnection", "$cmd failed: ${e.message}", e)
            throw e
        } finally {
            a.pending.remove(seq)
        }
    }

    /** Sends [cmd] without waiting for a reply; false when there is no connection to send on. */
    fun fire(cmd: String, data: JsonElement?): Boolean {
        val a = active ?: return false
        return a.session.send(encode(Packet(cmd, a.nextSeq.getAndIncrement(), data)))
    }

    /** One frame's packet, or null when the text is not a packet. */
    internal fun decodeOrNull(text: String): Packet? =
        try {
            ProtocolJson.decodeFromString(Packet.serializer(), text)
        } catch (e: Exception) {
            null
        }

    private fun encode(packet: Packet): String = ProtocolJson.encodeToString(Packet.serializer(), packet)

    /** Connect, run, and reconnect with backoff until an outcome stops the connection. */
    internal suspend fun runLoop() {
        var attempt = 0
        while (true) {
            _state.value = ConnectionState.Connecting
            val outcome = try {
                connectOnce()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('W', "ImConnection", "connect failed: ${e.message}", e)
                Outcome.Failed
            }
            when (outcome) {
                is Outcome.Stop -> {
                    enterStopped(outcome.reason)
                    return
                }
                Outcome.RetryNow -> {
                    attempt = 0
                    continue
                }
                is Outcome.Replaced -> {
                    // Replaced again right after connecting: another connection of this device
                    // holds the account, so this one gives way.
                    if (!outcome.stable) {
                        enterStopped(StopReason.REPLACED)
                        return
                    }
                    attempt = 0
                }
                is Outcome.Dropped -> if (outcome.stable) attempt = 0
                Outcome.Failed -> Unit
            }
            attempt += 1
            val delayMs = minOf(config.maxBackoffMs, 1000L shl minOf(attempt - 1, 16))
            _state.value = ConnectionState.WaitingRetry(attempt, delayMs)
            withTimeoutOrNull(delayMs) { woken.first(WokenFlag()) }
        }
    }

    /** One connection from token to close. */
    private suspend fun connectOnce(): Outcome {
        val token = when (val t = token()) {
            is TokenResult.Ok -> t.token
            TokenResult.Retry -> return Outcome.Failed
            is TokenResult.Stop -> return Outcome.Stop(t.reason)
        }
        val session = transport.open(config.url)
        val closedDuringAuth = Ref.ObjectRef<Int?>()
        val auth = try {
            val req = encodeJson(AuthReq.serializer(), AuthReq(token.token, device.deviceId, device.osVersion))
            session.send(encode(Packet("AUTH", 1L, req)))
            val resp = withTimeoutOrNull(config.authTimeoutMs) { AuthRespReader(session, closedDuringAuth, this@ImConnection).read() }
            if (resp == null) {
                session.close(1000, "auth timeout")
                val code = closedDuringAuth.element
                return if (code != null) Outcome.Dropped(code, false) else Outcome.Failed
            }
            val code = resp.code ?: 0
            if (code != 0) {
                session.close(1000, "auth rejected")
                // An expired token is refreshed and the connect retried at once.
                if (code == 2001) {
                    return try {
                        http.refresh()
                        Outcome.RetryNow
                    } catch (e: ApiException) {
                        stopReasonFor(e.code)?.let { Outcome.Stop(it) } ?: Outcome.Failed
                    }
                }
                return stopReasonFor(code)?.let { Outcome.Stop(it) } ?: Outcome.Failed
            }
            resp.dataAs(AuthResp.serializer())
        } catch (e: Exception) {
            session.close(1000, "auth failed")
            throw e
        }

        val a = Active(session, System.currentTimeMillis())
        active = a
        _state.value = ConnectionState.Connected(auth)
        dispatch(ConnectedNotifier(auth)::invoke)
        try {
            return coroutineScope {
                val heartbeat = launch {
                    Heartbeat(auth, this@ImConnection, a).run(this)
                    // No pong in time: the connection is dead even if the socket is not closed.
                    a.session.close(4002, "heartbeat timeout")
                }
                val outcome = read(a)
                heartbeat.cancel()
                outcome
            }
        } finally {
            active = null
            a.session.close(1000, "disconnected")
            for (waiting in a.pending.values) waiting.completeExceptionally(DisconnectedException())
            a.pending.clear()
            dispatch(DisconnectedNotifier()::invoke)
        }
    }

    /** Reads frames until the socket closes and tells how it ended. */
    private suspend fun read(a: Active): Outcome {
        var closeCode = 1006
        for (event in a.session.channel) {
            when (event) {
                is TransportEvent.Closed -> {
                    closeCode = event.code
                    break
                }
                is TransportEvent.Message -> {
                    val pkt = decodeOrNull(event.text) ?: continue
                    // Replies carry the seq of their request; pushes carry none of ours.
                    val waiting = a.pending.remove(pkt.seq)
                    if (waiting != null) {
                        waiting.complete(pkt)
                    } else if (pkt.cmd == "KICK") {
                        lastKick = runCatching { pkt.dataAs(Kicked.serializer()) }.getOrElse { Kicked() }
                        a.kicked = true
                        a.session.close(1000, "kicked")
                    } else {
                        _pushes.emit(pkt)
                    }
                }
            }
        }
        val stable = System.currentTimeMillis() - a.connectedAt >= config.stableAfterMs
        return when {
            a.kicked -> Outcome.Stop(StopReason.KICKED)
            closeCode == 4001 -> Outcome.Replaced(stable)
            else -> Outcome.Dropped(closeCode, stable)
        }
    }

    /** The stored access token, refreshed first when it expires within refreshBeforeExpiryMs. */
    private suspend fun token(): TokenResult {
        val current = http.sessions.load() ?: return TokenResult.Stop(StopReason.LOGGED_OUT)
        if (current.accessExpiresAt - System.currentTimeMillis() > config.refreshBeforeExpiryMs) {
            return TokenResult.Ok(AccessToken(current.accessToken, current.accessExpiresAt))
        }
        return try {
            TokenResult.Ok(http.refresh())
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            stopReasonFor(e.code)?.let { TokenResult.Stop(it) } ?: TokenResult.Retry
        } catch (e: Exception) {
            TokenResult.Retry
        }
    }

    /** Codes that end the session for good: token gone, left the tenant, tenant disabled, banned. */
    private fun stopReasonFor(code: Int): StopReason? =
        when (code) {
            2002 -> StopReason.TOKEN_INVALID
            2003 -> StopReason.ACCOUNT_DISABLED
            2010 -> StopReason.TENANT_DISABLED
            2021 -> StopReason.ACCOUNT_BANNED
            else -> null
        }

    private fun enterStopped(reason: StopReason) {
        _state.value = ConnectionState.Stopped(reason)
        dispatch(EnterStoppedAction(reason)::invoke)
    }

    /** Runs [block] against every listener after the previous dispatch has finished. */
    @Synchronized
    private fun dispatch(block: suspend (Listener) -> Unit) {
        val prev = lastDispatch
        lastDispatch = scope.launch { ListenerDispatch(prev, this@ImConnection, block)() }
    }
}
