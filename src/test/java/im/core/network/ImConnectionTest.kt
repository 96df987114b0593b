/*
 * Runs two ImConnection instances against a StubServer started for each test. Each instance first
 * logs in over HTTP and then starts its long connection. The test sends a SYNC_CHECK request to
 * find a group, then a SEND_MSG whose ack must match the NEW_MSG push the other member receives.
 * It then forces a socket close, reconnects through a probe and stops. Listener callbacks append
 * to one shared events list, so the order of Zhang's connection changes can be checked at the end.
 */
package im.core.network

import im.core.protocol.AuthResp
import im.core.protocol.ServerMessage
import im.core.protocol.SendAck
import im.core.protocol.SendMsgReq
import im.core.protocol.SyncCheckReq
import im.core.protocol.SyncResp
import im.core.protocol.dataAs
import im.core.protocol.encodeJson
import im.data.network.AccountSessionStore
import im.data.network.AuthApi
import im.data.network.ImHttp
import im.data.network.MemoryAccountPersistence
import im.data.network.OkHttpTransport
import im.data.network.ServerConfig
import im.stub.server.StubServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The long connection against the server stand-in: auth, request by seq, push, reconnect, stop. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImConnectionTest {
    private lateinit var server: StubServer
    /**
     * SupervisorJob keeps one failing connection coroutine from cancelling the other. stop cancels
     * the scope so no loop outlives the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val okHttp = OkHttpClient()

    @Before fun start() {
        server = StubServer.start()
        System.setProperty("im.server", server.url)
    }

    @After fun stop() {
        scope.cancel()
        server.stop()
    }

    /**
     * Listeners append from coroutines on the IO dispatcher while the test thread reads, so a
     * copy-on-write list avoids concurrent modification.
     */
    private val events = CopyOnWriteArrayList<String>()

    private fun connect(phone: String): ImConnection {
        val store = AccountSessionStore(MemoryAccountPersistence(null))
        val device = DeviceInfo("dev-$phone", "Android 15", "Robolectric")
        val http = ImHttp(okHttp, ServerConfig(), device, store)
        // runBlocking makes the login finish and fill the shared session store before the
        // connection is created and started.
        runBlocking { AuthApi(http, store, device).login(phone, "pass1234") }
        val conn = ImConnection(OkHttpTransport(okHttp, 0), http, device, scope, ConnectionConfig())
        conn.listeners.add(object : ImConnection.Listener {
            override suspend fun onConnected(auth: AuthResp) { events += "$phone connected" }
            override suspend fun onDisconnected() { events += "$phone disconnected" }
            override suspend fun onStopped(reason: StopReason) { events += "$phone stopped $reason" }
        })
        conn.start()
        return conn
    }

    /**
     * Suspends until the state flow reports Connected, and fails after 10 seconds.
     */
    private suspend fun ImConnection.connected() = withTimeout(10_000) { state.first { it is ConnectionState.Connected } }

    @Test fun sendIsAckedPushedToTheOtherMemberAndSurvivesADrop() = runBlocking {
        val zhang = connect("13800000001")
        val li = connect("13800000002")
        zhang.connected()
        li.connected()
        val sync = zhang.request("SYNC_CHECK", encodeJson(SyncCheckReq.serializer(), SyncCheckReq(0, emptyList())), 15_000, true)
            .dataAs(SyncResp.serializer())
        val group = sync.changedConvs.first { it.type == 2 }

        // UNDISPATCHED starts collecting li's pushes before the send, so a NEW_MSG push that
        // arrives right after the ack is not missed.
        val pushed = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { li.pushes.first { it.cmd == "NEW_MSG" } } }
        val req = SendMsgReq(group.cid, "c-1", "text", buildJsonObject { put("text", "你好") })
        val ack = zhang.request("SEND_MSG", encodeJson(SendMsgReq.serializer(), req), 15_000, false).dataAs(SendAck.serializer())
        assertTrue(ack.msgSeq > 0)
        val message = pushed.await().dataAs(ServerMessage.serializer())
        // The push must carry the seq from the ack and the client message id given in the request.
        assertEquals(ack.msgSeq, message.msgSeq)
        assertEquals("c-1", message.clientMsgId)

        // The network goes away: the loop waits to retry, and a probe reconnects at once.
        zhang.active!!.session.close(4003, "network lost")
        // probe is called only once WaitingRetry is seen, so the reconnect is tested from the
        // waiting state.
        withTimeout(10_000) { zhang.state.first { it is ConnectionState.WaitingRetry } }
        zhang.probe()
        zhang.connected()
        zhang.stop()
        assertEquals(ConnectionState.Stopped(StopReason.LOGGED_OUT), zhang.state.value)
        // The suspend listener callbacks can run after stop returns, so the test polls events for
        // the stop entry before it compares the sequence.
        withTimeout(5_000) { while ("13800000001 stopped LOGGED_OUT" !in events) kotlinx.coroutines.delay(20) }
        // Zhang's entries must show exactly one drop and one reconnect before the stop. Li's
        // entries are filtered out by the phone prefix.
        assertEquals(
            listOf("connected", "disconnected", "connected", "disconnected", "stopped LOGGED_OUT"),
            events.filter { it.startsWith("13800000001") }.map { it.removePrefix("13800000001 ") },
        )
    }
}
