package im.app.meeting

import android.Manifest
import im.app.TestKeyStore
import im.app.TestServer
import im.app.app
import im.app.click
import im.app.signIn
import im.app.texts
import im.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Meetings from the meeting manager of the signed-in account and MeetingActivity, against the server's meeting routes and pushes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeetingJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestKeyStore.install()
            TestServer.server
        }
    }

    private val store get() = TestServer.server.store

    @Before
    fun grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @Test
    fun aCreatedMeetingIsListedMutedFromItsScreenAndLeft() {
        val session = signIn()
        runBlocking { session.meetings.create("t-${System.nanoTime()}", "周会", emptyList(), false, true, false, false) }
        val id = session.meetings.state.value!!.meetingId
        waitFor { session.meetings.state.value?.phase == MeetingManager.Phase.IN }

        val decor = Robolectric.buildActivity(MeetingActivity::class.java).setup().get().window.decorView
        waitFor { "静音" in texts(decor) }
        click(decor, "静音")
        waitFor { session.meetings.state.value?.muted == true }

        // The list shows it in progress.
        session.meetingBoard.requestRefresh()
        waitFor { session.meetingBoard.active.value.items.any { it.meeting.meetingId == id } }

        session.meetings.leave()
        waitFor { synchronized(store) { store.live.meetings.getValue(id).members.getValue(session.userId).state } == "left" }
        waitFor { session.meetings.state.value == null }
        assertEquals(1, synchronized(store) { store.live.meetings.getValue(id).status })
    }
}
