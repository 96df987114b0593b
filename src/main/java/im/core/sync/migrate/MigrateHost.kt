/*
 * Runs the receiving side of a migration. awaitPeer starts an IO accept loop that launches one
 * handshake coroutine per incoming socket. Each handshake checks the peer's hello and races for
 * the shared claimed flag. The first match completes the result deferred, which awaitPeer waits on
 * until the code expires. The server socket is closed on every path, and that closure is what
 * stops the accept loop.
 */
package im.core.sync.migrate

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

// Hosts a migration: binds a server socket on all interfaces, publishes its port and a fresh
// key in [code], and completes with the first peer whose hello matches this account.
class MigrateHost(private val scope: CoroutineScope, private val me: MigrateIdentity, addresses: List<String>) {
  private val handshakeTimeoutMs = 10_000L
  private val pingIntervalMs = 10_000L
  private val idleTimeoutMs = 30_000L
  /**
   * A null address binds every interface, and port 0 lets the OS pick a free port, which code then
   * advertises; 16 is the accept backlog.
   */
  internal val server = ServerSocket().apply { bind(InetSocketAddress(null as InetAddress?, 0), 16) }
  val key: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
  /**
   * The expiry is ten minutes (600_000 ms) after construction and bounds how long awaitPeer waits.
   */
  val code: MigrateCode = MigrateCode(
    addresses, server.localPort, key, me.uid, me.srv, MigrateRole.RECV, me.name,
    System.currentTimeMillis() + 600_000L, 1,
  )
  /**
   * Set exactly once by the first peer that passes the hello check; every later socket is closed.
   */
  private val claimed = AtomicBoolean(false)
  internal val result = CompletableDeferred<MigrateConnected>()
  internal var acceptJob: Job? = null

  /** Awaits the first valid peer connection until the code's expiry. */
  suspend fun awaitPeer(currentTimeMillis: () -> Long = System::currentTimeMillis): MigrateConnected {
    acceptJob = scope.launch(Dispatchers.IO) {
      while (isActive && !server.isClosed) {
        // Once the server is closed, accept throws, which ends this loop.
        val socket = try { server.accept() } catch (_: Exception) { break }
        if (claimed.get()) { runCatching { socket.close() }; continue }
        // Runs as a child so a slow handshake never blocks further accepts.
        launch { handshake(socket) }
      }
    }
    // If the code has already expired, ttl becomes 1 ms instead of zero or negative, so the wait
    // times out at once and EXPIRED is thrown.
    val ttl = (code.exp - currentTimeMillis()).coerceAtLeast(1L)
    val got = try {
      withTimeoutOrNull(ttl) { result.await() }
    } finally {
      runCatching { server.close() }
    }
    if (got == null) {
      val expired = MigrateException(MigrateFailure.EXPIRED, "migration code expired", null)
      if (result.completeExceptionally(expired)) throw expired
      return result.await()
    }
    return got
  }

  private suspend fun handshake(socket: Socket) {
    val channel = MigrateChannel(
      socket.getInputStream(), socket.getOutputStream(), key, false,
      scope, socket, pingIntervalMs,
      idleTimeoutMs,
    ).also { it.start() }
    try {
      val hello = withTimeout(handshakeTimeoutMs) { channel.expect("hello") }
      // Reject peers on another protocol version or signed into another account.
      if (hello.long("v", 0L) != 1L ||
        hello.long("uid", 0L) != me.uid || hello.str("srv") != me.srv
      ) {
        channel.bye("account", null)
        return
      }
      // When two matching peers race, only the compareAndSet winner replies; the loser's channel
      // is closed.
      if (result.isCompleted || !claimed.compareAndSet(false, true)) { channel.close(null); return }
      channel.send(buildJsonObject {
        put("t", "hello_ok")
        put("name", me.name)
      })
      runCatching { server.close() }
      // A hello without a name yields an empty string.
      if (!result.complete(MigrateConnected(channel, (hello["name"] as? JsonPrimitive)?.contentOrNull ?: ""))) {
        channel.close(null)
      }
    } catch (ce: CancellationException) {
      // Rethrown so coroutine cancellation still propagates after the channel is released.
      channel.close(null); throw ce
    } catch (e: Exception) {
      channel.close(e)
    }
  }
}
