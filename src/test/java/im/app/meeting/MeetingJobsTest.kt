/*
 * Exercises meetings end to end under Robolectric against the in-process test server. Tests reach
 * meetings through MainActivity's workbench pages, MeetingActivity, MeetingRequestActivity or the
 * session's meeting manager, and change the server's live meeting store directly to stand in for
 * other members. Checks read the client's session.meetings state and meetingBoard lists alongside
 * the server's meeting, member and sharing fields, always under the store's lock, and poll with
 * waitFor because pushes and UI updates arrive asynchronously. Most tests end or leave the meeting
 * and wait for the client state to clear.
 */
package im.app.meeting

import android.Manifest
import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import im.app.JobsTest
import im.app.TestServer
import im.app.app
import im.app.MainActivity
import im.app.click
import im.app.idle
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.core.network.ConnectionState
import im.stub.server.MMember
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Activity
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Meetings from the meeting manager of the signed-in account and MeetingActivity, against the server's meeting routes and pushes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeetingJobsTest : JobsTest() {
    /**
     * Re-reads TestServer.server.store on each use; every access below holds its lock.
     */
    private val store get() = TestServer.server.store
    /**
     * Finds a seeded user by phone; first throws if no user has that phone.
     */
    private fun userId(phone: String) = synchronized(store) { store.users.values.first { it.phone == phone }.id }

    /**
     * Before each test, microphone and camera are granted so permission checks for them pass.
     */
    @Before
    fun grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @Test
    fun aMeetingCreatedFromItsPageIsListedMutedAndFilmedFromItsScreenAndLeft() {
        val session = signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The workbench tab is polled first because the main page loads asynchronously after
        // setup.
        waitFor { "工作台" in texts(main) }
        click(main, "工作台")
        waitFor { "发起或加入视频会议" in texts(main) }
        click(main, "发起或加入视频会议")
        waitFor { "发起会议" in texts(main) }
        click(main, "发起会议")
        waitFor { "进入会议" in texts(main) }
        // The first node with a SetText action is the meeting's title field; text is typed through
        // that action instead of key events.
        nodes(main).first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("周会"))
        // Idles the looper so the new title is in place before the enter button reads it.
        idle()
        click(main, "进入会议")
        // Phase IN means the client has created and entered the meeting.
        waitFor { session.meetings.state.value?.phase == MeetingManager.Phase.IN }
        val id = session.meetings.state.value!!.meetingId
        // The typed title reaches the server's meeting record.
        assertEquals("周会", synchronized(store) { store.live.meetings.getValue(id).title })

        val decor = Robolectric.buildActivity(MeetingActivity::class.java).setup().get().window.decorView
        waitFor { "静音" in texts(decor) }
        click(decor, "静音")
        // Mute and camera each show up as a flag on the client's meeting state.
        waitFor { session.meetings.state.value?.muted == true }
        click(decor, "开启视频")
        waitFor { session.meetings.state.value?.cameraOn == true }

        // The list shows it in progress.
        session.meetingBoard.requestRefresh()
        // The active list is filled asynchronously after the refresh request, hence the poll.
        waitFor { session.meetingBoard.active.value.items.any { it.meeting.meetingId == id } }

        // Another member is in the meeting, so leaving hands it on instead of ending it.
        val peer = synchronized(store) { store.users.values.first { it.phone == "13800000002" }.id }
        // Adds a joined member straight into the server store, without a push to the client.
        synchronized(store) { store.live.meetings.getValue(id).members[peer] = MMember(peer, 1).apply { state = "joined" } }
        // 结束 opens a choice; 离开会议 leaves rather than ends.
        click(decor, "结束")
        click(decor, "离开会议")
        // Leaving sets this account's member record to left on the server.
        waitFor { synchronized(store) { store.live.meetings.getValue(id).members.getValue(session.userId).state } == "left" }
        waitFor { session.meetings.state.value == null }
        // The meeting keeps status 1, while the ending test below waits for status 2.
        assertEquals(1, synchronized(store) { store.live.meetings.getValue(id).status })
    }

    @Test
    fun theHostAdmitsAJoinRequestFromTheMembersSheet() {
        val session = signIn()
        // Creates the meeting through the manager; the first argument is a request id made unique
        // with System.nanoTime().
        runBlocking { session.meetings.create("t-${System.nanoTime()}", "评审", emptyList(), false, true, false, false) }
        val id = session.meetings.state.value!!.meetingId
        // Settings are changed only after the long connection is up, so later server pushes can
        // reach this client.
        waitFor { session.connection.state.value is ConnectionState.Connected }
        // Locking the meeting on the server means a new entrant is held as requesting.
        session.meetings.updateSettings(locked = true)
        waitFor { synchronized(store) { store.live.meetings.getValue(id).locked } }

        // 王五 asks to join the locked meeting: the server holds him as requesting and tells the host.
        val carol = userId("13800000003")
        // Any exception enter throws for the locked meeting is discarded; the test relies only on
        // the requesting record and the host being told.
        synchronized(store) { runCatching { store.live.enter(store.live.meetings.getValue(id), carol, "android", "carol-phone", false) } }
        val decor = Robolectric.buildActivity(MeetingActivity::class.java).setup().get().window.decorView
        // The members button's count is 1: only the host is in the meeting.
        waitFor { "成员（1）" in texts(decor) }
        click(decor, "成员（1）")
        waitFor { "同意" in texts(decor) }
        click(decor, "同意")
        // Approving a request turns the requester's record into invited.
        waitFor { synchronized(store) { store.live.meetings.getValue(id).members.getValue(carol).state } == "invited" }
        session.meetings.end()
        waitFor { session.meetings.state.value == null }
    }

    @Test
    fun theHostMutesEveryoneThenEndsTheMeetingWhichMovesToHistory() {
        val session = signIn()
        val dave = userId("13800000004")
        // Dave is passed as an invitee at creation.
        runBlocking { session.meetings.create("t-${System.nanoTime()}", "周报", listOf(dave), false, true, false, false) }
        val id = session.meetings.state.value!!.meetingId
        // Dave's entry reaches the host as a push over the long connection.
        waitFor { session.connection.state.value is ConnectionState.Connected }
        // Dave's entry, made directly in the store, is what the host receives as a push.
        synchronized(store) { store.live.enter(store.live.meetings.getValue(id), dave, "android", "dave-phone", true) }
        val decor = Robolectric.buildActivity(MeetingActivity::class.java).setup().get().window.decorView
        // The count rises to 2 once the push has arrived.
        waitFor { "成员（2）" in texts(decor) }
        click(decor, "成员（2）")
        click(decor, "全员静音")
        // The sheet's button asks first; the dialog's button (the last one shown) confirms.
        waitFor { "所有成员将被静音" in texts(decor) }
        // Matches a node whose own Text holds t, or any descendant's, since a button's label
        // usually sits in a child node.
        fun SemanticsNode.shows(t: String): Boolean = config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true || children.any { it.shows(t) }
        // Two clickable nodes show 全员静音 now; the last is the dialog's confirm button.
        nodes(decor).last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows("全员静音") }.config[SemanticsActions.OnClick].action!!.invoke()
        // Muting everyone sets Dave's muted flag on the server.
        waitFor { synchronized(store) { store.live.meetings.getValue(id).members.getValue(dave).muted } }

        click(decor, "结束")
        click(decor, "结束会议")
        // Ending from the host sets the meeting's status to 2.
        waitFor { synchronized(store) { store.live.meetings.getValue(id).status } == 2 }
        waitFor { session.meetings.state.value == null }
        // reset = true reloads the history from the start, so the ended meeting must appear in it.
        runBlocking { session.meetingBoard.loadHistory(reset = true) }
        assertTrue(session.meetingBoard.history.value.items.any { it.meetingId == id })
    }

    @Test
    fun aSingleTopIntentForAnotherMeetingShowsThatMeeting() {
        val session = signIn()
        // 李四's meeting is locked: the request to join it waits for him, and he denies it.
        val bob = userId("13800000002")
        // Bob creates and enters his meeting first, then it is locked, so his own entry is not
        // held for approval.
        val locked = synchronized(store) { store.live.create(bob, "站会", emptyList(), false, true).also { store.live.enter(it, bob, "android", "bob-phone", true); it.locked = true } }
        val requestedAt = synchronized(store) {
            // This account's join request is recorded, then marked removed directly to stand for
            // the host's denial; requestedAt is kept for the intent.
            runCatching { store.live.enter(locked, session.userId, "android", "a-phone", false) }
            locked.members.getValue(session.userId).apply { state = "removed" }.requestedAt
        }
        runBlocking { session.meetings.create("t-${System.nanoTime()}", "周会", emptyList(), false, true, false, false) }
        val own = session.meetings.state.value!!.meetingId
        // Builds the intent MeetingRequestActivity reads: the meeting id and the request time.
        fun open(id: Long, at: Long) = Intent(app(), MeetingRequestActivity::class.java).putExtra("meeting_id", id).putExtra("requested_at", at)
        // The controller is kept so a second intent can be delivered to this same activity
        // instance.
        val controller = Robolectric.buildActivity(MeetingRequestActivity::class.java, open(locked.id, requestedAt)).setup()
        val decor = controller.get().window.decorView
        waitFor { "主持人拒绝了你的入会申请" in texts(decor) }
        // The same page is brought up again for the meeting this account hosts.
        controller.newIntent(open(own, 0L).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        waitFor { "会议进行中" in texts(decor) && "周会" in texts(decor) }
        session.meetings.end()
        waitFor { session.meetings.state.value == null }
    }

    @Test
    fun aMeetingIsJoinedByItsNumberFromTheWorkbench() {
        val session = signIn()
        val bob = userId("13800000002")
        // Bob's meeting is created and entered but not locked, so joining it by number needs no
        // approval.
        val m = synchronized(store) { store.live.create(bob, "站会", emptyList(), false, true).also { store.live.enter(it, bob, "android", "bob-phone", true) } }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "工作台" in texts(decor) }
        click(decor, "工作台")
        waitFor { "加入" in texts(decor) }
        click(decor, "加入")
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        // Types the meeting's number into the first text field of the join page.
        nodes(decor).first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(m.no))
        idle()
        click(decor, "加入会议")
        // The server records this account as joined, then the client state points at that meeting.
        waitFor { synchronized(store) { m.members[session.userId]?.state } == "joined" }
        waitFor { session.meetings.state.value?.meetingId == m.id }
        // Leaving through the manager sets the member record to left on the server.
        session.meetings.leave()
        waitFor { synchronized(store) { m.members.getValue(session.userId).state } == "left" }
    }

    @Test
    fun anEndedMeetingIsListedInHistoryAndItsDetailCopiesTheNumber() {
        val session = signIn()
        // The meeting is created and ended at once in the store, so it exists only as history.
        val m = synchronized(store) { store.live.create(session.userId, "复盘会", emptyList(), false, true).also { store.live.end(it, session.userId) } }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "工作台" in texts(decor) }
        click(decor, "工作台")
        waitFor { "发起或加入视频会议" in texts(decor) }
        click(decor, "发起或加入视频会议")
        waitFor { "历史会议" in texts(decor) && "复盘会" in texts(decor) }
        click(decor, "复盘会")
        waitFor { "会议详情" in texts(decor) && "复制会议号" in texts(decor) }
        // Copying puts the meeting number on the clipboard as its first item.
        click(decor, "复制会议号")
        assertEquals(m.no, app().getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aMeetingIsScheduledFromTheMeetingsPage() {
        signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "工作台" in texts(decor) }
        click(decor, "工作台")
        waitFor { "发起或加入视频会议" in texts(decor) }
        click(decor, "发起或加入视频会议")
        waitFor { "预约会议" in texts(decor) }
        click(decor, "预约会议")
        // The test only checks that scheduling opens the 新建日程 page.
        waitFor { "新建日程" in texts(decor) }
    }

    /**
     * Waits for a node whose click action has this label, invokes that action and idles, for
     * buttons found by action label rather than shown text.
     */
    private fun clickLabel(decor: android.view.View, label: String) {
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick)?.label == label } }
        nodes(decor).first { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun theHostInvitesAColleagueFromTheMembersSheet() {
        val session = signIn()
        val bob = userId("13800000002")
        // 李四 has written before, so this phone knows him.
        synchronized(store) { store.post(store.single(session.userId, bob), bob, "text", im.stub.server.o("text" to "在吗")) }
        // The session's user map has to contain Bob before the picker can find him by name.
        waitFor { bob in session.users.value }
        runBlocking { session.meetings.create("t-${System.nanoTime()}", "例会", emptyList(), false, true, false, false) }
        val id = session.meetings.state.value!!.meetingId
        val decor = Robolectric.buildActivity(MeetingActivity::class.java).setup().get().window.decorView
        waitFor { "成员（1）" in texts(decor) }
        click(decor, "成员（1）")
        clickLabel(decor, "邀请")
        waitFor { "邀请成员" in texts(decor) }
        click(decor, "邀请成员")
        // The picker finds him by name.
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        // The last text field is the picker's search box, which is shown above the earlier sheets.
        nodes(decor).last { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("李四"))
        idle()
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        click(decor, "确定")
        // Inviting gives Bob an invited member record on the server.
        waitFor { synchronized(store) { store.live.meetings.getValue(id).members[bob]?.state } == "invited" }
        session.meetings.end()
        waitFor { session.meetings.state.value == null }
    }

    @Test
    fun aMeetingIsSharedToAChatFromTheInviteMenu() {
        val session = signIn()
        val bob = userId("13800000002")
        val conv = synchronized(store) { store.single(session.userId, bob).also { store.post(it, bob, "text", im.stub.server.o("text" to "在吗")) } }
        // The share picker lists conversations from the local database, so the test waits until
        // this one is stored there.
        waitFor { runBlocking { session.db.conversations.observeAll().first() }.any { it.cid == conv.cid } }
        runBlocking { session.meetings.create("t-${System.nanoTime()}", "周会", emptyList(), false, true, false, false) }
        val m = synchronized(store) { store.live.meetings.getValue(session.meetings.state.value!!.meetingId) }
        val decor = Robolectric.buildActivity(MeetingActivity::class.java).setup().get().window.decorView
        waitFor { "成员（1）" in texts(decor) }
        click(decor, "成员（1）")
        clickLabel(decor, "邀请")
        waitFor { "分享到聊天" in texts(decor) }
        click(decor, "分享到聊天")
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        // The confirm label carries the number of chats chosen.
        click(decor, "确定（1）")
        // The confirm dialog names the chat; its button sends the meeting card there.
        waitFor { "发送" in texts(decor) }
        click(decor, "发送")
        // Sharing posts a card message from this account whose content includes the meeting
        // number.
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.type == "card" && m.no in it.content.toString() } } }
        session.meetings.end()
        waitFor { session.meetings.state.value == null }
    }

    @Test
    fun theScreenIsSharedAfterTheSystemConsentAndStopped() {
        val session = signIn()
        runBlocking { session.meetings.create("t-${System.nanoTime()}", "演示", emptyList(), false, true, false, false) }
        val m = synchronized(store) { store.live.meetings.getValue(session.meetings.state.value!!.meetingId) }
        // The activity itself is kept because its shadow records the consent request and takes the
        // result.
        val activity = Robolectric.buildActivity(MeetingActivity::class.java).setup().get()
        val decor = activity.window.decorView
        waitFor { "共享屏幕" in texts(decor) }
        click(decor, "共享屏幕")
        // The seat is taken on the server, then the system asks for consent.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(session.userId, synchronized(store) { m.sharingUserId })
        // The system grants a projection (a binder of the projection service) ...
        val iface = Class.forName("android.media.projection.IMediaProjection")
        val binder = object : Binder() {
            val impl = Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, method, _ ->
                when (method.returnType) { java.lang.Boolean.TYPE -> true; Integer.TYPE -> 0; IBinder::class.java -> this; else -> null }
            } as IInterface
            override fun queryLocalInterface(descriptor: String): IInterface = impl
        }
        // The consent result carries the binder under the extra key the framework uses for the
        // projection.
        val consent = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
        // Delivers RESULT_OK with the fake projection to the request the activity started.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent)
        // ... and starts the capture service the app asked for.
        val start = generateSequence { shadowOf(app()).nextStartedService }.first { it.component?.className == ScreenShareService::class.java.name }
        // Robolectric only records started services, so the capture service is created and given
        // its start command by hand.
        Robolectric.buildService(ScreenShareService::class.java, start).create().startCommand(0, 1)
        waitFor { "你正在共享屏幕" in texts(decor) }
        click(decor, "停止共享")
        // Stopping the share frees the seat: sharingUserId returns to 0.
        waitFor { synchronized(store) { m.sharingUserId } == 0L }
        session.meetings.end()
        waitFor { session.meetings.state.value == null }
    }
}
