/*
 * Drives the account pages end to end under Robolectric: each test signs a phone in, builds
 * MainActivity, steers Compose through semantics actions and then checks the test server's store,
 * read in the helpers under a lock on that store. The accounts are shared between tests, so those
 * that change a password, phone number, deactivation, device key or identity put the store back in
 * a finally block. Pickers and the QR scanner are answered by writing a PNG to the cache directory
 * and returning its file Uri as the activity result. Migration is checked by running the other
 * phone in this same process, as a MigrateSender on its own coroutine scope or as a second
 * MigrateController, and comparing message counts.
 */
package im.app.ui.me

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import im.app.ParkedJobsTest
import im.app.AppGraph
import im.app.MainActivity
import im.app.TestServer
import im.app.app
import im.app.windowNodes
import im.app.click
import im.app.idle
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.stub.server.now
import im.stub.server.o
import im.app.migrate.MigrateController
import im.app.migrate.parse
import im.app.migrate.startDisplay
import im.core.sync.migrate.MigrateConnector
import im.core.sync.migrate.MigrateIdentity
import im.core.sync.migrate.MigrateOptions
import im.core.sync.migrate.MigrateSender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import android.os.Looper
import java.time.Duration
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.annotation.GraphicsMode

/** The account's own pages, from the me drawer and the settings, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobsTest : ParkedJobsTest() {
    /**
     * Read anew on each use; the helpers below lock it while reading, as the server may change it
     * while a test runs.
     */
    private val store get() = TestServer.server.store
    /**
     * first{} throws NoSuchElementException when no account has that phone, which fails the test
     * at once.
     */
    private fun account(phone: String) = synchronized(store) { store.accounts.values.first { it.phone == phone } }
    private fun user(phone: String) = synchronized(store) { store.users.values.first { it.phone == phone } }
    /**
     * The signed-in account, or null while the auth state is not LoggedIn.
     */
    private fun current() = (app().graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account

    /**
     * Signs in before the activity is built, and hands back both once the bottom tab's label
     * shows.
     */
    private fun start(phone: String): Pair<MainActivity, View> {
        signIn(phone)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        waitFor(decor) { "我" in texts(decor) }
        return activity to decor
    }

    /** [im.app.waitFor] that tells what the screen shows when it times out. */
    private fun waitFor(decor: View, done: () -> Boolean) =
        try { waitFor(done = done) } catch (e: IllegalStateException) { throw IllegalStateException("timed out: ${texts(decor)}", e) }

    /** Clicks the node whose click action is labelled [label] (rows that show no such text). */
    private fun clickLabelled(decor: View, label: String) {
        // Throws NoSuchElementException when no node carries that label; the action is invoked
        // directly, then the looper is idled.
        nodes(decor).first { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Flips the switch on the row titled [title]. */
    private fun toggle(decor: View, title: String) {
        // The title's vertical centre picks the switch: of all toggleable nodes, the one nearest
        // in y is clicked. With the title at y 400 and switches at 380 and 520, the distances are
        // 20 and 120, so the first one flips.
        val row = nodes(decor).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == title } == true }.boundsInRoot.center.y
        nodes(decor).filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .minBy { kotlin.math.abs(it.boundsInRoot.center.y - row) }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks [text] in any window: the drawer's "more" menu is a Popup, a window of its own. */
    private fun tapInWindows(text: String) {
        // A node shows the text if it or any descendant carries it, so a clickable row matches
        // through the label inside it.
        fun SemanticsNode.shows(): Boolean = config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true || children.any { it.shows() }
        // Ancestors match through their children too; the last match in windowNodes() order is
        // clicked, and last{} throws if none matches.
        windowNodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows() }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Opens settings from the me tab and waits for one of its rows.
     */
    private fun settings(decor: View) {
        click(decor, "我")
        click(decor, "设置")
        waitFor(decor) { "登录设备" in texts(decor) }
    }

    /** Types [text] into the [index]-th text field on screen (negative: from the end). */
    private fun type(decor: View, index: Int, text: String) {
        val fields = nodes(decor).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        // A negative index counts from the end: with three fields, -1 selects index 2, the last
        // one.
        fields[if (index < 0) fields.size + index else index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    @Test
    fun signOutOfAllAccounts() {
        val (_, decor) = start("13800000001")
        settings(decor)
        click(decor, "退出所有账号")
        click(decor, "退出")
        waitFor(decor) { app().graph.auth.value is AppGraph.AuthState.LoggedOut }
        waitFor(decor) { "获取验证码" in texts(decor) }
        // Every stored account row must now need a fresh login, not only the current one.
        assertTrue(app().graph.accountRows.value.all { it.needsLogin })
    }

    @Test
    fun aSecondAccountIsAddedAndTheFirstSwitchedBackTo() {
        val (_, decor) = start("13800000001")
        settings(decor)
        click(decor, "切换账号")
        click(decor, "添加账号")
        waitFor(decor) { "改用密码登录" in texts(decor) }
        click(decor, "改用密码登录")
        type(decor, 0, "13800000002")
        type(decor, 1, "pass1234")
        click(decor, "登录")
        // Compares the current user id with the server's user for the new phone, so the switch is
        // judged by the server's ids.
        waitFor(decor) { current()?.let { user("13800000002").id == it.userId } == true }
        waitFor(decor) { "我" in texts(decor) }
        settings(decor)
        click(decor, "切换账号")
        waitFor(decor) { "张三" in texts(decor) }
        // The first account's row is picked by its display name.
        click(decor, "张三")
        waitFor(decor) { current()?.let { user("13800000001").id == it.userId } == true }
    }

    @Test
    fun aPersonalIdentityIsOpenedFromTheDrawerAndTheCompanySwitchedBackTo() {
        val (_, decor) = start("13800000003")
        // The company user id is kept to detect the switch away and back, and to restore the
        // account afterwards.
        val work = current()!!.userId
        val account = account("13800000003")
        try {
            // 王五 has no personal identity yet: the drawer offers to open one.
            click(decor, "我")
            waitFor(decor) { "添加身份" in texts(decor) }
            click(decor, "添加身份")
            waitFor(decor) { "添加个人身份" in texts(decor) }
            type(decor, -1, "小王")
            click(decor, "完成")
            // A user id other than the company one means the new identity is now current.
            waitFor(decor) { current()?.let { it.userId != work } == true }
            val personal = synchronized(store) { store.users.getValue(current()!!.userId) }
            assertEquals("小王", personal.name)
            // The new user's tenant has kind 3, the kind the cleanup below filters on.
            assertEquals(3, synchronized(store) { store.tenants.getValue(personal.tenantId).kind })
            // Back to the company from the drawer: its row is now the one offered for a switch.
            waitFor(decor) { "我" in texts(decor) }
            click(decor, "我")
            // Waits on the click label because clickLabelled below finds the row by it.
            waitFor(decor) { nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick)?.label == "切换身份" } }
            clickLabelled(decor, "切换身份")
            waitFor(decor) { current()?.userId == work }
        } finally {
            synchronized(store) { // the account has no personal identity again, for the other tests
                // Personal identities are marked left rather than removed, and the company user is
                // made the last used again.
                account.userIds.mapNotNull { store.users[it] }.filter { store.tenants[it.tenantId]?.kind == 3 }.forEach { it.left = true }
                account.lastUserId = work
            }
        }
    }

    @Test
    fun aLoginDeviceIsListedAndSignedOutAfterVerification() {
        // The account is signed in on a tablet too.
        val body = """{"phone":"13800000002","password":"pass1234","device_id":"pad-1","device_type":"ipad","device_model":"Office Pad"}"""
        // Only the call's effect matters: the response is closed unread, with a 20 second read
        // timeout.
        OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).build().newCall(
            Request.Builder().url("${TestServer.server.url}/api/v1/auth/login").post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().close()
        val (_, decor) = start("13800000002")
        // True while the server holds any login session for that device id.
        fun padSignedIn() = synchronized(store) { store.loginSessions.values.any { it.deviceId == "pad-1" } }
        assertTrue(padSignedIn())
        // The phone has a screen lock, so the check is this phone's key, enrolled first.
        shadowOf(app().getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val accountId = account("13800000002").id
        try {
            settings(decor)
            click(decor, "登录设备")
            waitFor(decor) { texts(decor).any { "Office Pad" in it } }
            // The first click is on the row's action, found by its label; the second confirms in
            // the dialog, which shows the same text.
            clickLabelled(decor, "下线")
            click(decor, "下线")
            // The key is enrolled with an SMS code and the fingerprint, ...
            waitFor(decor) { "开启本机验证" in texts(decor) }
            // Drops any code already held for this phone, so the wait below sees only the code
            // this click sends.
            synchronized(store) { store.smsCodes.remove("13800000002") }
            click(decor, "获取验证码")
            waitFor(decor) { TestServer.server.lastSmsCode("13800000002") != null }
            waitFor(decor) { "获取验证码" !in texts(decor) } // the sheet's code field is typed once the send is answered
            type(decor, -1, TestServer.server.lastSmsCode("13800000002")!!)
            click(decor, "开启")
            waitFor(decor) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            // The first prompt guards the key enrolment; the wait below sees the key stored on the
            // server.
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            waitFor(decor) { synchronized(store) { store.auth.deviceKeys[accountId] } != null }
            // ... then signs the removal, again behind the fingerprint.
            waitFor(decor) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            // A second prompt signs the removal itself; the pad's session must then be gone.
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            waitFor(decor) { !padSignedIn() }
        } finally {
            // Leaves no enrolled key behind for later tests on this account.
            synchronized(store) { store.auth.deviceKeys.remove(accountId) }
        }
    }

    @Test
    fun thePasswordIsChangedWithAnSmsCode() {
        val (_, decor) = start("13800000003")
        try {
            settings(decor)
            click(decor, "修改密码")
            waitFor(decor) { "获取验证码" in texts(decor) }
            synchronized(store) { store.smsCodes.remove("13800000003") } // a code left by the other test on this phone is not the one sent now
            click(decor, "获取验证码")
            waitFor(decor) { TestServer.server.lastSmsCode("13800000003") != null }
            waitFor(decor) { "获取验证码" !in texts(decor) } // the page empties the code field once the send is answered
            type(decor, 0, TestServer.server.lastSmsCode("13800000003")!!)
            type(decor, 1, "newpass123")
            click(decor, "确定")
            // The server's stored password must equal the new one.
            waitFor(decor) { account("13800000003").password == "newpass123" }
        } finally {
            // Restores the password the other tests sign in with.
            account("13800000003").password = "pass1234"
        }
    }

    @Test
    fun theAccountIsDeactivatedWithAnSmsCode() {
        val (_, decor) = start("13800000003")
        try {
            settings(decor)
            click(decor, "注销账号")
            waitFor(decor) { "注销范围" in texts(decor) }
            // The same text is clicked a second time, now on the scope page, before going on to
            // the next step.
            click(decor, "注销账号")
            click(decor, "下一步")
            synchronized(store) { store.smsCodes.remove("13800000003") } // a code left by the other test on this phone is not the one sent now
            click(decor, "获取验证码")
            waitFor(decor) { TestServer.server.lastSmsCode("13800000003") != null }
            waitFor(decor) { "获取验证码" !in texts(decor) }
            type(decor, -1, TestServer.server.lastSmsCode("13800000003")!!)
            click(decor, "申请注销")
            // A non-zero deactivation time marks the request as accepted.
            waitFor(decor) { account("13800000003").deactivateAt > 0 }
            // The whole account goes: the phone signs out to the login page.
            waitFor(decor) { app().graph.auth.value is AppGraph.AuthState.LoggedOut }
        } finally {
            // Cleared so the account is active again for the other tests.
            account("13800000003").deactivateAt = 0
        }
    }

    @Test
    fun myProfileSignatureAndImIdAreEdited() {
        val (_, decor) = start("13800000002")
        click(decor, "我")
        // The profile row is clicked through the first text starting with that prefix.
        click(decor, texts(decor).first { it.startsWith("极客号") })
        waitFor(decor) { "个性签名" in texts(decor) }
        click(decor, "个性签名")
        type(decor, -1, "在路上")
        click(decor, "完成")
        waitFor(decor) { user("13800000002").signature == "在路上" }
        click(decor, "极客号")
        waitFor(decor) { "保存" in texts(decor) }
        type(decor, -1, "lisi2026")
        click(decor, "保存")
        // Saving asks for a confirmation; this click gives it.
        click(decor, "修改")
        waitFor(decor) { user("13800000002").imId == "lisi2026" }
    }

    @Test
    fun theWorkStatusIsSet() {
        val (_, decor) = start("13800000002")
        click(decor, "我")
        click(decor, "设置状态")
        waitFor(decor) { "会议中" in texts(decor) }
        click(decor, "会议中")
        click(decor, "完成")
        // The stored status is a map; its kind value, as text, must mention the chosen status.
        waitFor(decor) { user("13800000002").workStatus?.get("kind")?.toString()?.contains("meeting") == true }
    }

    @Test
    fun thePhoneNumberIsChangedAfterVerification() {
        val (_, decor) = start("13800000004")
        try {
            settings(decor)
            click(decor, "手机号")
            waitFor(decor) { "新手机号" in texts(decor) }
            type(decor, 0, "13900000044")
            click(decor, "获取验证码")
            waitFor(decor) { TestServer.server.lastSmsCode("13900000044") != null }
            waitFor(decor) { "获取验证码" !in texts(decor) } // the page empties the code field once the send is answered
            type(decor, 1, TestServer.server.lastSmsCode("13900000044")!!)
            click(decor, "确定更换")
            // Succeeds once any account holds the new number.
            waitFor(decor) { synchronized(store) { store.accounts.values.any { it.phone == "13900000044" } } }
        } finally {
            synchronized(store) {
                // Both the account and its users get the old number back, so later tests find them
                // by phone.
                store.accounts.values.filter { it.phone == "13900000044" }.forEach { it.phone = "13800000004" }
                store.users.values.filter { it.phone == "13900000044" }.forEach { it.phone = "13800000004" }
            }
        }
    }

    @Test
    fun notificationAndPrivacySettingsReachTheServer() {
        val (activity, decor) = start("13800000001")
        settings(decor)
        click(decor, "消息通知")
        waitFor(decor) { "新消息振动" in texts(decor) }
        toggle(decor, "新消息振动")
        // The switch's new state reaches the server as a false setting.
        waitFor(decor) { user("13800000001").settings["msg_vibrate"] == false }
        // Back returns to settings, where the privacy row is opened next.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor(decor) { "隐私" in texts(decor) }
        click(decor, "隐私")
        waitFor(decor) { "通过手机号找到我" in texts(decor) }
        toggle(decor, "通过手机号找到我")
        waitFor(decor) { user("13800000001").settings["find_by_phone"] == false }
    }

    @Test
    fun feedbackIsSubmittedAndOpened() {
        val (_, decor) = start("13800000003")
        click(decor, "我")
        click(decor, "更多")
        tapInWindows("帮助与反馈")
        waitFor(decor) { "功能建议" in texts(decor) }
        click(decor, "功能建议")
        type(decor, 0, "希望能按部门筛选消息")
        click(decor, "提交")
        // Feedback entries are searched through toString(), so any field holding the typed text
        // counts.
        waitFor(decor) { synchronized(store) { store.work.feedback.values.any { "按部门筛选" in it.toString() } } }
        // The form gives way to the new feedback's page.
        waitFor(decor) { "反馈详情" in texts(decor) && "希望能按部门筛选消息" in texts(decor) }
    }

    @Test
    fun myFeedbackIsListedAndOpened() {
        val (_, decor) = start("13800000001")
        synchronized(store) {
            // A feedback record is written straight into the store, owned by the current user, so
            // the list has an entry to open.
            val id = store.id()
            store.work.feedback[id] = o("feedback_id" to id, "type" to 1, "content" to "消息偶尔重复", "status" to 1, "created_at" to now())
            store.work.feedbackOwner[id] = current()!!.userId
        }
        click(decor, "我")
        click(decor, "更多")
        tapInWindows("帮助与反馈")
        waitFor(decor) { "我的反馈" in texts(decor) }
        settle() // a tap opens a page only once the form's entry is resumed
        click(decor, "我的反馈")
        waitFor(decor) { "消息偶尔重复" in texts(decor) }
        settle()
        click(decor, "消息偶尔重复")
        waitFor(decor) { "反馈详情" in texts(decor) }
    }

    @Test
    fun aUserIsReportedFromTheirProfile() {
        val (_, decor) = start("13800000001")
        click(decor, "通讯录")
        waitFor(decor) { "李四" in texts(decor) }
        click(decor, "李四")
        waitFor(decor) { "发消息" in texts(decor) }
        topRight(decor) // the profile's "more" button
        click(decor, "举报")
        waitFor(decor) { "投诉原因" in texts(decor) }
        click(decor, "骚扰")
        click(decor, "提交")
        waitFor(decor) { synchronized(store) { store.work.reports.isNotEmpty() } }
    }

    @Test
    fun theChatHistoryIsReceivedFromTheOldPhone() {
        val (_, decor) = start("13800000002")
        settings(decor)
        click(decor, "聊天记录迁移")
        waitFor(decor) { "从另一台设备迁移" in texts(decor) }
        // On a phone the flow page is composed a frame after the tap, when the controller has begun; so here too.
        nodes(decor).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "从另一台设备迁移" } == true ||
                n.children.any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "从另一台设备迁移" } == true } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The click above invokes the last clickable node that shows the text itself or has a
        // direct child that does.
        val migrate = app().graph.migrate
        // Polls with real sleeps, not looper idling, for up to 10 seconds until the controller
        // leaves Idle; if it never does, the waitFor below is what fails.
        val end = System.currentTimeMillis() + 10_000
        while (migrate.state.value is MigrateController.State.Idle && System.currentTimeMillis() < end) Thread.sleep(20)
        // This phone receives: it shows its code on the LAN (the host's own interfaces; Robolectric leaves java.net alone).
        waitFor(decor) { migrate.state.value is MigrateController.State.ShowingCode }
        waitFor(decor) { texts(decor).any { "扫一扫" in it } }
        // The old phone, signed in to the same account, reads the code and sends what it holds (here this account's own history).
        val code = parse((migrate.state.value as MigrateController.State.ShowingCode).code)!!
        val db = current()!!.db
        // A scope of its own on the IO dispatcher plays the old phone, apart from the app's
        // coroutines.
        val old = CoroutineScope(Dispatchers.IO)
        val sent = old.async {
            // Connects with the code's uid and srv, the same account, under another device name.
            val channel = MigrateConnector.connect(code, MigrateIdentity(code.uid, code.srv, "旧手机"), old).channel
            // Plans a send with these options and runs it over the channel; the empty lambda
            // ignores progress, and the result carries the msgs count.
            MigrateSender(db).let { it.run(channel, it.plan(MigrateOptions(null, null, false))) {} }
        }
        waitFor(decor) { migrate.state.value is MigrateController.State.Done }
        // Both ends must report the same message count.
        assertEquals(runBlocking { sent.await() }.msgs, (migrate.state.value as MigrateController.State.Done).msgs)
        // Ends the old phone's scope once both sides are done.
        old.cancel()
    }

    @Test
    fun theChatHistoryIsSentToTheNewPhoneByScanningItsCode() {
        val (activity, decor) = start("13800000002")
        val session = current()!!
        // The new phone, signed in to the same account, shows its code on this host's loopback and receives.
        val newPhone = MigrateController(app(), app().graph)
        // It shows its code on loopback only, so this host can reach it.
        newPhone.launch(session) { newPhone.startDisplay(this, session, listOf("127.0.0.1")) }
        waitFor(decor) { newPhone.state.value is MigrateController.State.ShowingCode }
        scanPhoto(activity, decor, (newPhone.state.value as MigrateController.State.ShowingCode).code)
        waitFor(decor) { "开始迁移" in texts(decor) }
        click(decor, "开始迁移")
        // Both controllers must reach Done before their counts are compared.
        waitFor(decor) { newPhone.state.value is MigrateController.State.Done && app().graph.migrate.state.value is MigrateController.State.Done }
        assertEquals((app().graph.migrate.state.value as MigrateController.State.Done).msgs, (newPhone.state.value as MigrateController.State.Done).msgs)
        waitFor(decor) { texts(decor).any { it.startsWith("迁移完成") } }
    }

    /** Clicks the rightmost button of the top bar (the icon buttons there carry no text). */
    private fun topRight(decor: View) {
        // Clickable nodes whose top lies above 200 pixels in the root; of these, the one whose
        // left edge is furthest right is clicked, and maxBy throws when none qualifies.
        nodes(decor).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.top < 200f }
            .maxBy { it.boundsInRoot.left }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Answers the activity's next activity-for-result (a picker) with [file]. */
    private fun pick(activity: Activity, file: File) {
        // Takes the last activity started for result and answers it with RESULT_OK and the file's
        // Uri as data.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun aPcLoginIsConfirmedByScanningItsQrCode() {
        // A PC asks for a login code and shows it as a QR code; the phone picks a photo of it.
        val body = """{"device_type":"windows","device_model":"Office PC","os_version":"Windows 11"}"""
        val reply = OkHttpClient().newCall(
            Request.Builder().url("${TestServer.server.url}/api/v1/auth/qr/new").post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { it.body.string() }
        // Takes the value of the last code key in the reply with a regex rather than a JSON
        // parser.
        val code = Regex("\"code\":\"([^\"]+)\"").findAll(reply).last().groupValues[1]
        val (activity, decor) = start("13800000001")
        // The scanned text carries the PC's code under the login path of the app's scheme.
        scanPhoto(activity, decor, "imqr://login/$code")
        waitFor(decor) { "登录电脑版西克兔" in texts(decor) }
        click(decor, "登录")
        // The server must mark that code as confirmed.
        waitFor(decor) { synchronized(store) { store.auth.qr[code]?.state } == "confirmed" }
    }

    @Test
    fun aWebAppLoginIsConfirmedByScanningItsQrCode() {
        val (activity, decor) = start("13800000001")
        // A web app of the user's own tenant is picked, so the login belongs to it.
        val tenant = synchronized(store) { store.users.getValue(current()!!.userId).tenantId }
        val site = synchronized(store) { store.work.apps.values.first { it.tenantId == tenant } }
        // The store keys the result by the site id and this id joined with a colon, as checked
        // below.
        scanPhoto(activity, decor, "imqr://web-login/${site.id}/web-7")
        // The page asks the server what the site would see before it lets the login be confirmed.
        waitFor(decor) { "登录 ${site.name}" in texts(decor) }
        click(decor, "确认登录")
        waitFor(decor) { synchronized(store) { store.work.webLogins["${site.id}:web-7"] } == "confirmed" }
    }

    /** Opens 扫一扫 from the + menu and picks a photo of a QR code holding [text]. */
    private fun scanPhoto(activity: Activity, decor: View, text: String) {
        // A 300 by 300 matrix, drawn pixel for pixel below: set bits black, the rest white.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val photo = File(activity.cacheDir, "qr.png")
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        // Written as PNG at full quality into the cache directory.
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Camera access is granted before the scanner is opened.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        topRight(decor)
        // tapInWindows throws while the + menu's popup is not yet shown, so runCatching turns it
        // into a retried wait.
        waitFor(decor) { runCatching { tapInWindows("添加朋友") }.isSuccess }
        click(decor, "扫一扫")
        waitFor(decor) { "相册" in texts(decor) }
        click(decor, "相册")
        // Without photo access the album offers the system photo picker.
        shadowOf(activity).lastRequestedPermission?.let { perms ->
            activity.onRequestPermissionsResult(perms.requestCode, perms.requestedPermissions, IntArray(perms.requestedPermissions.size) { -1 })
        }
        // The permission request answered above gets -1, denied, for every entry, and this option
        // is waited for after it.
        waitFor(decor) { "用系统相册选择" in texts(decor) }
        click(decor, "用系统相册选择")
        pick(activity, photo)
    }

    @Test
    fun anInviteIsAcceptedWithItsLicenceRecognised() {
        val (activity, decor) = start("13800000004")
        click(decor, "我")
        waitFor(decor) { "企业邀请" in texts(decor) }
        click(decor, "企业邀请")
        waitFor(decor) { "接受" in texts(decor) }
        click(decor, "接受")
        waitFor(decor) { "点击上传营业执照" in texts(decor) }
        click(decor, "点击上传营业执照")
        // The photo picker answers with a picture of the licence.
        val photo = File(activity.cacheDir, "licence.png")
        // A blank 64 by 48 PNG is returned as the licence photo.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick(activity, photo)
        waitFor(decor) { "营业执照 已上传" in texts(decor) }
        click(decor, "提交")
        // Accepting adds a user under the account, so the account then owns more than one.
        waitFor(decor) { synchronized(store) { store.users.values.count { it.accountId == account("13800000004").id } } > 1 }
    }
    /** Lets page transitions and sheets run to their end. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun aDownloadedFileIsListed() {
        val (activity, decor) = start("13800000002")
        val file = File(activity.cacheDir, "周报.txt").apply { writeText("本周完成") }
        // A download record is added straight to the session's list, pointing at the file written
        // just above.
        current()!!.downloads.add("周报.txt", file.length(), "text/plain", "chat", "李四", file.path, "")
        click(decor, "我")
        click(decor, "更多")
        tapInWindows("下载")
        waitFor(decor) { "周报.txt" in texts(decor) }
    }

    @Test
    fun myAvatarIsChangedFromAPhotoAndViewed() {
        val (activity, decor) = start("13800000002")
        click(decor, "我")
        click(decor, texts(decor).first { it.startsWith("极客号") })
        waitFor(decor) { "头像" in texts(decor) }
        settle()
        click(decor, "头像")
        tapInWindows("从相册选择")
        val photo = File(activity.cacheDir, "me.png")
        photo.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick(activity, photo)
        waitFor(decor) { "裁剪头像" in texts(decor) }
        settle()
        // Waits until the confirm button is clickable and not disabled, with its label in a child
        // node.
        waitFor(decor) { nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Disabled) == null &&
            it.children.any { c -> c.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "确定" } == true } } }
        click(decor, "确定")
        // A non-empty avatar on the server shows the crop was uploaded.
        waitFor(decor) { user("13800000002").avatar.isNotEmpty() }
        settle()
        waitFor(decor) { "裁剪头像" !in texts(decor) }
        click(decor, "头像")
        tapInWindows("查看大图")
        settle()
        // Viewing the large image takes the profile page's title off screen.
        waitFor(decor) { "个人资料" !in texts(decor) }
    }
}
