package im.app.call

import android.Manifest
import im.app.TestKeyStore
import im.app.TestServer
import im.app.app
import im.app.click
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.stub.server.CallPart
import im.stub.server.LiveCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Calls from the program's own joins: the call manager of the signed-in account, CallActivity and the server's call.updated pushes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestKeyStore.install()
            TestServer.server
        }
    }

    private val store get() = TestServer.server.store
    private fun userId(phone: String) = synchronized(store) { store.users.values.first { it.phone == phone }.id }

    @Before
    fun grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @Test
    fun anOutgoingCallRingsConnectsWhenThePeerAnswersAndHangsUp() {
        val session = signIn()
        val peer = userId("13800000002")
        val conv = synchronized(store) { store.single(session.userId, peer) }
        session.calls.start(conv.cid, peer, "audio")
        waitFor { session.calls.state.value?.phase == CallManager.Phase.OUTGOING }
        val call = synchronized(store) { store.live.calls.values.last() }
        assertEquals(peer, call.calleeId)

        // The peer answers on its phone: the server pushes call.updated and the call connects.
        synchronized(store) {
            call.parts.getValue(peer).apply { state = "joined"; joinedAt = System.currentTimeMillis() }
            call.state = "connected"; call.answeredAt = System.currentTimeMillis()
            store.live.callChanged(call, "peer-phone")
        }
        waitFor { session.calls.state.value?.phase == CallManager.Phase.CONNECTED }

        val decor = Robolectric.buildActivity(CallActivity::class.java).setup().get().window.decorView
        waitFor { "挂断" in texts(decor) }
        click(decor, "挂断")
        waitFor { synchronized(store) { call.state == "ended" } }
        assertEquals("completed", call.result)
        waitFor { session.calls.state.value == null }
    }

    @Test
    fun anIncomingCallRingsAndIsAcceptedFromTheCallScreen() {
        val session = signIn()
        val peer = userId("13800000003")
        val conv = synchronized(store) { store.single(session.userId, peer) }
        val call = synchronized(store) {
            LiveCall(store.id(), conv.cid, peer, session.userId, "audio", 1).also { c ->
                c.parts[peer] = CallPart(peer, peer).apply { state = "joined" }
                c.parts[session.userId] = CallPart(session.userId, peer)
                store.live.calls[c.id] = c
                store.live.callChanged(c)
            }
        }
        waitFor { session.calls.state.value?.phase == CallManager.Phase.INCOMING }
        val decor = Robolectric.buildActivity(CallActivity::class.java).setup().get().window.decorView
        waitFor { "接听" in texts(decor) }
        click(decor, "接听")
        waitFor { synchronized(store) { call.state == "connected" } }
        waitFor { session.calls.state.value?.phase == CallManager.Phase.CONNECTED }
        click(decor, "挂断")
        waitFor { synchronized(store) { call.state == "ended" } }
        assertTrue(session.calls.state.value == null || session.calls.state.value?.phase == CallManager.Phase.ENDED)
    }
}
