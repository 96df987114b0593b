/*
 * Drives voice and video calls end to end under Robolectric against the in-process test server.
 * Each test signs in, seeds the server's store with users, conversations or a hand-built LiveCall,
 * then acts through MainActivity, CallActivity, a notification action or the session's call
 * manager directly. Checks read both sides: the client's session.calls.state flow for the phase,
 * and the server's LiveCall fields (state, result, media, parts) under the store's lock. Pushes
 * and UI updates land asynchronously, so almost every check polls with waitFor instead of reading
 * once. Each test ends by waiting for the server's call to reach ended.
 */
package im.app.call

import android.Manifest
import android.app.NotificationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import im.app.JobsTest
import im.app.TestServer
import im.app.app
import im.app.MainActivity
import im.app.click
import im.app.composeRoots
import im.app.idle
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.app.peerAnswers
import im.stub.server.CallPart
import im.stub.server.LiveCall
import im.stub.server.o
import com.tencent.trtc.TRTCCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Calls from the program's own joins: the call manager of the signed-in account, CallActivity and the server's call.updated pushes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallJobsTest : JobsTest() {
    /**
     * A getter with no backing field, so every use reads TestServer.server.store afresh; all reads
     * and writes of it below are wrapped in synchronized(store).
     */
    private val store get() = TestServer.server.store
    /**
     * Looks up a seeded user by phone number under the store's lock; first throws
     * NoSuchElementException if no user has that phone.
     */
    private fun userId(phone: String) = synchronized(store) { store.users.values.first { it.phone == phone }.id }

    /**
     * Runs before each test, so microphone and camera permission checks see both as granted from
     * the first call step on.
     */
    @Before
    fun grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    /** Starts MainActivity, opens the chat [row] and asks for a voice call from its more panel. */
    private fun voiceCallFromChat(row: String): View {
        // setup() takes the activity through create, start and resume; its decor view is the root
        // that the texts, nodes and click helpers search.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The conversation list fills asynchronously, so the row text is polled before clicking
        // it.
        waitFor { row in texts(main) }
        click(main, row)
        // The more button is matched by its click action's label rather than by shown text, so it
        // is found through the OnClick semantics; the !! fails the test if that action has no
        // lambda.
        waitFor { nodes(main).any { it.config.getOrNull(SemanticsActions.OnClick)?.label == "更多" } }
        nodes(main).first { it.config.getOrNull(SemanticsActions.OnClick)?.label == "更多" }.config[SemanticsActions.OnClick].action!!.invoke()
        // Two steps: the panel entry opens the call sheet, and only then does the voice choice
        // appear.
        waitFor { "音视频通话" in texts(main) }
        click(main, "音视频通话")
        waitFor { "语音通话" in texts(main) }
        click(main, "语音通话")
        return main
    }

    @Test
    fun anOutgoingCallFromTheChatRingsConnectsWhenThePeerAnswersAndHangsUp() {
        // signIn returns the session whose calls, userId and state the test inspects.
        val session = signIn()
        val peer = userId("13800000002")
        // A message from the peer creates the one-to-one conversation with content, so its row can
        // show in the chat list that voiceCallFromChat waits for.
        synchronized(store) { store.post(store.single(session.userId, peer), peer, "text", o("text" to "在吗")) }
        // The chat's more panel offers the call; the sheet's voice choice rings the peer.
        val main = voiceCallFromChat("李四")
        // OUTGOING means the client has placed the call and is ringing the peer.
        waitFor { session.calls.state.value?.phase == CallManager.Phase.OUTGOING }
        // Takes the last entry of the store's call map as the call just placed.
        val call = synchronized(store) { store.live.calls.values.last() }
        // The callee is the peer whose chat was opened.
        assertEquals(peer, call.calleeId)

        // The peer answers on its phone: the server pushes call.updated and the call connects.
        peerAnswers(session, call, peer)

        // A CallActivity is built directly, not launched by an intent from the app, and shows the
        // session's current call.
        val decor = Robolectric.buildActivity(CallActivity::class.java).setup().get().window.decorView
        waitFor { "挂断" in texts(decor) }
        click(decor, "挂断")
        // Hanging up from the call screen ends the call on the server.
        waitFor { synchronized(store) { call.state == "ended" } }
        // An answered call that is hung up is recorded with result completed.
        assertEquals("completed", call.result)
        // Once ended, the client clears its call state to null.
        waitFor { session.calls.state.value == null }
    }

    @Test
    fun anIncomingCallRingsAndIsAcceptedFromTheCallScreen() {
        // Incoming case: the server is made to ring this account instead of the app placing the
        // call.
        val session = signIn()
        val peer = userId("13800000003")
        val conv = synchronized(store) { store.single(session.userId, peer) }
        // LiveCall arguments here: new id, the conversation, caller peer, callee the signed-in
        // user, audio media and 1. The caller's part is already joined; the callee's part keeps
        // its default state. The call is put in store.live.calls before callChanged runs, so
        // anything callChanged triggers can find it by id.
        val call = synchronized(store) {
            LiveCall(store.id(), conv.cid, peer, session.userId, "audio", 1).also { c ->
                c.parts[peer] = CallPart(peer, peer).apply { state = "joined" }
                c.parts[session.userId] = CallPart(session.userId, peer)
                store.live.calls[c.id] = c
                store.live.callChanged(c)
            }
        }
        // The server's push moves the client to INCOMING.
        waitFor { session.calls.state.value?.phase == CallManager.Phase.INCOMING }
        val decor = Robolectric.buildActivity(CallActivity::class.java).setup().get().window.decorView
        waitFor { "接听" in texts(decor) }
        click(decor, "接听")
        // Accepting from the call screen marks the server's call connected.
        waitFor { synchronized(store) { call.state == "connected" } }
        // The caller's device is already in the RTC room, so the SDK reports it once this device enters.
        TRTCCloud.sharedInstance(app()).remoteUserEnterRoom(peer.toString())
        // Server-side connected is not enough for the client; it reaches CONNECTED only after the
        // remote-user-entered callback above.
        waitFor { session.calls.state.value?.phase == CallManager.Phase.CONNECTED }
        waitFor { "挂断" in texts(decor) }
        click(decor, "挂断")
        waitFor { synchronized(store) { call.state == "ended" } }
        // Either outcome passes: the client state may already be cleared or may still hold ENDED
        // when this check runs.
        assertTrue(session.calls.state.value == null || session.calls.state.value?.phase == CallManager.Phase.ENDED)
    }

    /** The call screen's round toggles are clickable circles with their label under them. */
    private fun tapToggle(decor: View, label: String) {
        // Finds the first node whose Text list contains exactly the label.
        val text = nodes(decor).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }
        // The label and its circle are siblings under the same parent node.
        val row = text.parent!!.children
        // The clickable circle is the sibling just before the label. For children [circle, label]
        // the label's index is 1, so index 0 is clicked. A label at index 0 would give -1 and
        // throw.
        row[row.indexOfFirst { it.id == text.id } - 1].config[SemanticsActions.OnClick].action!!.invoke()
        // Flushes the main looper so the toggle's effects run before the caller's next check.
        idle()
    }

    @Test
    fun anIncomingCallInTheBackgroundIsNotifiedAndRejectedFromTheNotification() {
        val session = signIn()
        val peer = userId("13800000004")
        val conv = synchronized(store) { store.single(session.userId, peer) }
        val call = synchronized(store) {
            // Same setup as the incoming audio test, but with video media, so the notification
            // text is the video invitation.
            LiveCall(store.id(), conv.cid, peer, session.userId, "video", 1).also { c ->
                c.parts[peer] = CallPart(peer, peer).apply { state = "joined" }
                c.parts[session.userId] = CallPart(session.userId, peer)
                store.live.calls[c.id] = c
                store.live.callChanged(c)
            }
        }
        waitFor { session.calls.state.value?.phase == CallManager.Phase.INCOMING }
        // The user is elsewhere while it rings: the call shows as a notification with its actions.
        session.calls.onAppBackground()
        // Reads the notification posted under this id from the shadow NotificationManager; if none
        // is posted, getNotification returns null and the next line fails.
        val notification = shadowOf(app().getSystemService(NotificationManager::class.java)).getNotification(62001)
        assertEquals("邀请你视频通话", shadowOf(notification).contentText)
        // Sends the PendingIntent of the action titled 拒绝, as a tap on that notification button
        // would.
        notification.actions.first { it.title == "拒绝" }.actionIntent.send()
        waitFor { synchronized(store) { call.state == "ended" } }
        // Declining from the notification records the call as rejected.
        assertEquals("rejected", call.result)
    }

    @Test
    fun aConnectedVideoCallFlipsTheCameraAndSwitchesToVoiceFromTheCallScreen() {
        val session = signIn()
        val peer = userId("13800000002")
        val conv = synchronized(store) { store.single(session.userId, peer) }
        // Starts the video call through the call manager directly, skipping the chat UI.
        session.calls.start(conv.cid, peer, "video")
        waitFor { session.calls.state.value?.phase == CallManager.Phase.OUTGOING }
        val call = synchronized(store) { store.live.calls.values.last() }
        peerAnswers(session, call, peer)

        val decor = Robolectric.buildActivity(CallActivity::class.java).setup().get().window.decorView
        // 切到语音 is only offered in a video call, so its presence shows the screen is in video mode.
        waitFor { "切到语音" in texts(decor) }
        // A camera flip shows up in the client state as frontCamera turning false.
        tapToggle(decor, "翻转")
        waitFor { session.calls.state.value?.frontCamera == false }
        tapToggle(decor, "切到语音")
        // Switching to voice changes media on the server first, then in the client state.
        waitFor { synchronized(store) { call.media == "audio" } }
        waitFor { session.calls.state.value?.media == "audio" }
        // No wait is needed here: the hang-up button was already on screen.
        click(decor, "挂断")
        waitFor { synchronized(store) { call.state == "ended" } }
    }

    @Test
    fun aGroupCallRingsTheChosenMembersAndInvitesOneMore() {
        val session = signIn()
        val bob = userId("13800000002")
        val carol = userId("13800000003")
        // Creates a group owned by the signed-in user with two members, so the call picker has two
        // choices.
        synchronized(store) { store.social.createGroup(session.userId, "通话组", listOf(bob, carol)) }
        // In the group chat the more panel's call asks whom to ring; the chosen member is rung.
        val main = voiceCallFromChat("通话组")
        waitFor { "李四" in texts(main) }
        click(main, "李四")
        // The confirm button's label carries the count of chosen members.
        waitFor { "确定（1）" in texts(main) }
        click(main, "确定（1）")
        waitFor { session.calls.state.value?.phase == CallManager.Phase.OUTGOING }
        val call = synchronized(store) { store.live.calls.values.last() }
        // Only the caller and the one chosen member are parts of the call; the other member is not
        // rung.
        assertEquals(setOf(session.userId, bob), synchronized(store) { call.parts.keys.toSet() })

        // Adding a member to a running call gives that member a ringing part on the server.
        session.calls.invite(listOf(carol))
        waitFor { synchronized(store) { call.parts[carol]?.state == "ringing" } }
        // Ends the call from the call manager with a null argument.
        session.calls.hangup(null)
        waitFor { synchronized(store) { call.state == "ended" } }
    }

    @Test
    fun aMinimizedCallFloatsOverTheAppAndItsCardReopensTheCallScreen() {
        val session = signIn()
        val peer = userId("13800000003")
        val conv = synchronized(store) { store.single(session.userId, peer) }
        session.calls.start(conv.cid, peer, "audio")
        waitFor { session.calls.state.value?.phase == CallManager.Phase.OUTGOING }
        // Leaving the call screen minimizes the call; the app's pages show it as a floating card.
        Robolectric.buildActivity(CallActivity::class.java).setup().pause().stop()
        // The main activity then shows the waiting call as a floating card with the 等待接听 text.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { "等待接听" in texts(main.window.decorView) }

        val card = nodes(main.window.decorView).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "等待接听" } == true }
        // Centre of the card's text node in root coordinates, which matches the compose root
        // view's own coordinates.
        val at = card.boundsInRoot.center
        val root = composeRoots(main.window.decorView).first().view
        // Sends a real down/up touch pair 50 ms apart to the compose root instead of invoking a
        // semantics action, so the card's own touch handling receives the tap.
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
        idle()
        // The tap starts CallActivity, which Robolectric records as the next started activity.
        assertEquals(CallActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        session.calls.hangup(null)
        // The minimized call is the last one in the store; hanging up ends it there.
        waitFor { synchronized(store) { store.live.calls.values.last().state == "ended" } }
    }
}
