package im.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.app.RemoteInput
import androidx.core.view.WindowCompat
import im.app.calendar.CalendarAlarmReceiver
import im.app.notify.MessageActionReceiver
import im.app.push.VendorPush
import im.app.reminders.MessageReminderReceiver
import im.app.ui.theme.AppearanceSetting
import im.app.ui.theme.FontSizeSetting
import im.core.model.CalendarEvent
import im.core.presentation.Appearance
import im.core.presentation.MessageReminder
import im.data.room.LocalDbCipher
import im.stub.server.o
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The shell's jobs once signed in: the conversation list, notifications, push, reminders. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellJobsTest : JobsTest() {
    private val store get() = TestServer.server.store
    private fun userId(phone: String) = synchronized(store) { store.users.values.first { it.phone == phone }.id }
    private fun notifications() = shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun conversationListPinsMutesMarksAndDeletes() {
        val session = signIn()
        val cid = runBlocking { session.openFileHelper() }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "文件传输助手" in texts(decor) }
        fun act(action: String, done: (im.core.model.Conversation?) -> Boolean) {
            // The row takes the last change a moment after the database: until then its sheet still offers the old action.
            waitFor { longClick(decor, "文件传输助手"); (action in texts(decor)).also { if (!it) click(decor, "取消") } }
            click(decor, action)
            waitFor { done(runBlocking { session.db.conversations.get(cid) }) }
        }
        act("置顶") { it?.isTop == true }
        act("消息免打扰") { it?.isMuted == true }
        act("标为未读") { it?.markedUnread == true }
        act("标为已读") { it?.markedUnread == false }
        longClick(decor, "文件传输助手")
        click(decor, "删除")
        click(decor, "删除")
        waitFor { runBlocking { session.db.conversations.get(cid) }?.isDeleted != false }
    }

    @Test
    fun anIncomingMessageNotifiesAndTheNotificationRepliesAndMarksRead() {
        val session = signIn()
        app().foreground.value = false
        val peer = userId("13800000002")
        val conv = synchronized(store) { store.single(session.userId, peer) }
        synchronized(store) { store.post(conv, peer, "text", o("text" to "今晚开会")) }
        waitFor { notifications().isNotEmpty() }

        // Reply from the notification: the text goes out as a message of the conversation.
        val reply = Intent(app(), MessageActionReceiver::class.java).setAction("im.app.notify.REPLY")
            .putExtra("im.app.notify.CID", conv.cid).putExtra("im.app.notify.UID", session.userId)
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder(MessageActionReceiver.KEY_REPLY).build()),
            reply,
            Bundle().apply { putCharSequence(MessageActionReceiver.KEY_REPLY, "收到") },
        )
        app().sendBroadcast(reply)
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.content.toString().contains("收到") } } }

        // Mark read from the notification: the server's read position reaches the last message.
        synchronized(store) { store.post(conv, peer, "text", o("text" to "记得带电脑")) }
        waitFor { runBlocking { session.db.conversations.get(conv.cid) }?.unread == 1L }
        app().sendBroadcast(
            Intent(app(), MessageActionReceiver::class.java).setAction("im.app.notify.MARK_READ")
                .putExtra("im.app.notify.CID", conv.cid).putExtra("im.app.notify.UID", session.userId),
        )
        waitFor { runBlocking { session.db.conversations.get(conv.cid) }?.unread == 0L }
    }

    @Test
    fun aVendorPushTokenIsBoundToTheAccountsOnTheDevice() {
        val session = signIn()
        VendorPush.onToken("huawei", "token-${session.userId}")
        waitFor {
            synchronized(store) { store.work.pushTokens.values.any { it["token"] == JsonPrimitive("token-${session.userId}") } }
        }
    }

    @Test
    fun messageRemindersAndCalendarAlarmsNotify() {
        val session = signIn()
        val alarms = shadowOf(app().getSystemService(AlarmManager::class.java))

        // A message reminder is armed as an alarm; the alarm shows it and drops it.
        val cid = runBlocking { session.openFileHelper() }
        session.messageReminders.add(MessageReminder(cid, 1L, System.currentTimeMillis() + 3_600_000L, "文件传输助手", "周报"))
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
        val before = notifications().size
        app().sendBroadcast(
            Intent(app(), MessageReminderReceiver::class.java).setAction("im.app.MESSAGE_REMINDER_ALARM")
                .putExtra("user_id", session.userId).putExtra("cid", cid).putExtra("seq", 1L),
        )
        waitFor { notifications().size > before && session.messageReminders.items.value.isEmpty() }

        // A calendar event whose ten-minute reminder falls half a minute from now is armed, and its alarm notifies.
        val now = System.currentTimeMillis()
        val event = CalendarEvent(
            eventId = 9001L, organizerId = session.userId, title = "周会", startAt = now + 630_000L, endAt = now + 4_230_000L,
            allDay = false, meeting = false, location = null, reminders = listOf(10), updatedAt = now,
        )
        val armed = alarms.scheduledAlarms.size
        runBlocking { session.db.calendar.upsert(listOf(event)) }
        waitFor { alarms.scheduledAlarms.size > armed }
        val shown = notifications().size
        app().sendBroadcast(
            Intent(app(), CalendarAlarmReceiver::class.java).setAction("im.app.CALENDAR_ALARM")
                .putExtra("event_id", 9001L).putExtra("user_id", session.userId).putExtra("minutes", 10),
        )
        waitFor { notifications().size > shown }
    }

    @Test
    fun appearanceAndFontSizeApplyAcrossTheShell() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        waitFor { "我" in texts(decor) }
        click(decor, "我")
        click(decor, "设置")
        try {
            // Dark appearance: the palette turns and the system bar icons turn light with it.
            click(decor, "外观")
            click(decor, "深色")
            waitFor { !WindowCompat.getInsetsController(activity.window, decor).isAppearanceLightStatusBars }
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
            // A font level is stored and shown on the settings row.
            click(decor, "字体大小")
            click(decor, "特大")
            assertEquals(4, app().getSharedPreferences("im", 0).getInt("font_level", 1))
            activity.onBackPressedDispatcher.onBackPressed()
            waitFor { "特大" in texts(decor) }
        } finally {
            AppearanceSetting.mode = Appearance.Mode.SYSTEM
            FontSizeSetting.level = 1
        }
    }

    @Test
    fun theLocalDbMasterKeyIsSealedByTheKeyStoreAndRenewedWhenTheKeyStoreLosesIt() {
        val first = LocalDbKeyStore(app()).master()
        // A restart reads the same key back through the key store.
        assertArrayEquals(first, LocalDbKeyStore(app()).master())
        // A key file the key store can no longer open is set aside and a new key made.
        TestKeyStore.keys.remove("im_local_db_master_v1")
        assertFalse(first.contentEquals(LocalDbKeyStore(app()).master()))
        assertTrue(File(app().noBackupFilesDir, "im_db_master.key.lost").isFile)
    }

    @Test
    fun theAppWritesALocalBackupAndTheRepairRestoresIt() {
        val session = signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "消息" in texts(decor) }
        runBlocking { session.db.kv.put("k", "backed up") }
        // Backups are written only in the foreground; the process lifecycle that tells the app so does not run here.
        app().foreground.value = true
        // The app looks 20 s after the start, then each minute, and skips a look while the database was written in the last 30 s.
        val backup = LocalDbCipher.backupOf(session.dbFile)
        waitFor(150_000) { backup.isFile }
        runBlocking { session.db.kv.put("k", "lost") }
        // The database is reported broken: the repair page rebuilds it from the backup.
        app().graph.onDbCorrupt(session)
        waitFor { "重建" in texts(decor) }
        click(decor, "重建")
        waitFor { (app().graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account.let { it != null && it !== session } }
        val restored = (app().graph.auth.value as AppGraph.AuthState.LoggedIn).account
        assertNotNull(restored.dbRebuilt?.backupAt)
        assertEquals("backed up", runBlocking { restored.db.kv.get("k") })
        assertTrue(session.dbFile.parentFile!!.list()!!.any { it.startsWith(session.dbFile.name + ".corrupt-") })
    }

    @Test
    fun theFileHelperOpensFromTheSearch() {
        val session = signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "消息" in texts(decor) }
        nodes(decor).first { it.config.getOrNull(SemanticsActions.OnClick)?.label == "搜索" }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        nodes(decor).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("文件传输"))
        idle()
        click(decor, "文件传输助手")
        // The helper's conversation is made on first use and its chat replaces the search.
        waitFor { "取消" !in texts(decor) && "文件传输助手" in texts(decor) }
        waitFor { runBlocking { session.db.conversations.all() }.isNotEmpty() }
    }

    @Test
    fun theMeDrawerOpensTheStatusAndProfilePages() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        waitFor { "我" in texts(decor) }
        for ((entry, title) in listOf({ "设置状态" } to "工作状态", { texts(decor).first { it.startsWith("极客号") } } to "个人资料")) {
            click(decor, "我")
            click(decor, entry())
            // The drawer closes and the entry's page is shown.
            waitFor { "设置状态" !in texts(decor) && title in texts(decor) }
            activity.onBackPressedDispatcher.onBackPressed()
            waitFor { "我" in texts(decor) }
        }
    }
}
