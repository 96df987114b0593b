/*
 * End-to-end UI tests of the chat screen. Each test signs in against the shared TestServer, seeds
 * the server store under its lock, starts MainActivity under Robolectric and works the UI through
 * Compose semantics actions. Nodes are found by their text, click label or screen position.
 * openChat and openRow wait until the app's local database has caught up with every seeded
 * conversation before opening one, so a list isn't shifted by late batches. Results are checked
 * with waitFor, by polling either the store or the session's local stores. The act-based helpers
 * and tapLabel and tapContaining advance the main looper by a second after each action so started
 * animations can end.
 */
package im.app.ui.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import im.app.ParkedJobsTest
import im.app.MainActivity
import im.app.TestServer
import im.app.click
import im.app.windowNodes
import im.app.idle
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import androidx.compose.ui.semantics.SemanticsProperties
import im.stub.server.Conv
import im.stub.server.o
import android.view.View
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A conversation from the program's start: MainActivity, the conversation list, the chat screen, the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest : ParkedJobsTest() {
    private val store get() = TestServer.server.store
    /**
     * The first user with that phone, read under the store lock.
     */
    private fun userId(phone: String) = synchronized(store) { store.users.values.first { it.phone == phone }.id }

    @Test
    fun aConversationShowsItsHistoryMarksItReadAndSendsTypedText() {
        val session = signIn()
        val peer = userId("13800000002")
        // The one-to-one conversation on the server between the user and the peer.
        val conv = synchronized(store) { store.single(session.userId, peer) }
        // last keeps the posted message so its seq can be compared with the read position below.
        val last = synchronized(store) { store.post(conv, peer, "text", o("text" to "在吗")) }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")

        // The peer's message is read from the history, and opening the chat moves the read position to it.
        waitFor { "在吗" in texts(decor) }
        // A readSeq at or past the message's seq means opening the chat moved the read position to
        // it; >= also accepts a later position.
        waitFor { synchronized(store) { store.state(conv, session.userId).readSeq >= last.seq } }

        // Typed text goes out through the send button as a message of the conversation.
        val field = nodes(decor).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("你好"))
        idle()
        click(decor, "发送")
        // Checked on the server first, then on screen, so the text is known to have gone out as a
        // message of the conversation.
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.text() == "你好" } } }
        waitFor { "你好" in texts(decor) }
    }

    /** Signs in, lets [seed] post to the single chat with 李四 on the server, then opens that chat from the conversation list. */
    private fun openChat(phone: String = "13800000002", name: String = "李四", seed: (conv: Conv, me: Long, peer: Long) -> Unit): Triple<View, Conv, im.app.AccountSession> {
        val session = signIn()
        val peer = userId(phone)
        val conv = synchronized(store) { store.single(session.userId, peer) }
        synchronized(store) { seed(conv, session.userId, peer) }
        // Without this wait, messages still syncing could arrive after the chat opens and shift
        // its list while a test presses a bubble.
        awaitSynced(session)
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { name in texts(decor) }
        click(decor, name)
        return Triple(decor, conv, session)
    }

    /** Runs [action] on the innermost node holding [label] that has it, then lets a second pass so started animations end. */
    private fun act(label: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<() -> Boolean>>) {
        // size counts a node's whole subtree. find takes, among nodes that offer the action and
        // show label somewhere inside, the one with the smallest subtree, so a bubble's own action
        // wins over the row or list around it.
        fun androidx.compose.ui.semantics.SemanticsNode.size(): Int = 1 + children.sumOf { it.size() }
        fun androidx.compose.ui.semantics.SemanticsNode.shows(): Boolean =
            config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true || children.any { it.shows() }
        fun find() = windowNodes().filter { it.config.getOrNull(action) != null && it.shows() }.minByOrNull { it.size() }
        // A timeout is swallowed here so that the error below, which names the label, is the one
        // reported.
        runCatching { waitFor(10_000) { find() != null } }
        val target = find() ?: error("nothing shows \"$label\"")
        target.config[action].action!!.invoke()
        // Advances the main looper's clock by a second, running the work and frames due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun tap(label: String) = act(label, SemanticsActions.OnClick)
    /**
     * A long click opens a message's menu; tap then picks an entry from it.
     */
    private fun press(label: String) = act(label, SemanticsActions.OnLongClick)

    private fun type(decor: View, text: String) {
        val field = nodes(decor).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    @Test
    fun ownMessageIsRecalledFromItsMenu() {
        lateinit var mine: im.stub.server.Msg
        // mine is assigned inside the seed so its status can be polled after the recall; the test
        // expects 2.
        val (decor, _, _) = openChat { c, me, _ -> mine = store.post(c, me, "text", o("text" to "说错了")) }
        waitFor { "说错了" in texts(decor) }
        press("说错了")
        tap("撤回")
        waitFor { synchronized(store) { mine.status == 2 } }
    }

    @Test
    fun aReplyQuotesTheMessageItAnswers() {
        lateinit var asked: im.stub.server.Msg
        val (decor, conv, session) = openChat { c, _, peer -> asked = store.post(c, peer, "text", o("text" to "几点开会")) }
        waitFor { "几点开会" in texts(decor) }
        press("几点开会")
        tap("引用")
        type(decor, "三点")
        tap("发送")
        // replyToSeq equal to the quoted message's seq is what ties the reply to it on the server.
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.text() == "三点" && it.replyToSeq == asked.seq } } }
    }

    @Test
    fun aReactionFromTheMenuReachesTheServer() {
        lateinit var m: im.stub.server.Msg
        val (decor, _, session) = openChat { c, _, peer -> m = store.post(c, peer, "text", o("text" to "方案定了")) }
        waitFor { "方案定了" in texts(decor) }
        press("方案定了")
        // The reaction is given as an escaped label. The store is expected to record it under
        // thumbs_up with the user's id.
        tap("\ud83d\udc4d")
        waitFor { synchronized(store) { m.reactions["thumbs_up"]?.contains(session.userId) == true } }
    }

    @Test
    fun aMessageIsAddedToFavorites() {
        val (decor, _, session) = openChat { c, _, peer -> store.post(c, peer, "text", o("text" to "值得收藏")) }
        waitFor { "值得收藏" in texts(decor) }
        press("值得收藏")
        tap("收藏")
        waitFor { synchronized(store) { store.social.favorites.values.any { it.userId == session.userId && !it.removed && "值得收藏" in it.content.toString() } } }
    }

    @Test
    fun deletingLocallyTakesTheMessageOffTheScreenOnly() {
        lateinit var m: im.stub.server.Msg
        val (decor, _, _) = openChat { c, _, peer -> m = store.post(c, peer, "text", o("text" to "删掉这条")) }
        waitFor { "删掉这条" in texts(decor) }
        press("删掉这条")
        tap("删除")
        // The delete label is tapped twice: once as the menu entry and once to confirm.
        tap("删除")
        waitFor { "删掉这条" !in texts(decor) }
        // The server copy is expected to stay, at status 1, so the deletion changed only this
        // device's view.
        synchronized(store) { check(m.status == 1) }
    }

    /** The title bar's last button: the chat's settings (the unread pill beside it carries a click label). */
    private fun openInfo(decor: View) {
        // The settings button is found by shape: a clickable node with no click label, top above
        // 120 and left past 200. The unread pill is left out because it has a label. The wait also
        // ends if the info page already shows.
        waitFor { "聊天信息" in texts(decor) || nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick)?.label == null && it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.top < 120f && it.boundsInRoot.left > 200f } }
        // Of the unlabelled clickables in the top band, the one reaching furthest right is the
        // settings button.
        nodes(decor).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.config[SemanticsActions.OnClick].label == null && it.boundsInRoot.top < 120f }
            .maxBy { it.boundsInRoot.right }.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { "聊天信息" in texts(decor) }
    }

    @Test
    fun chatInfoMutesPinsAndClearsTheHistory() {
        val (decor, conv, session) = openChat { c, _, peer -> store.post(c, peer, "text", o("text" to "旧消息")) }
        waitFor { "旧消息" in texts(decor) }
        openInfo(decor)
        // The first toggle on the info page mutes the chat; the store's muted flag should become
        // 1.
        nodes(decor).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { synchronized(store) { store.state(conv, session.userId).muted == 1 } }
        // The second switch pins the chat.
        nodes(decor).filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }[1]
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { synchronized(store) { store.state(conv, session.userId).top == 1 } }
        // Pinning is also checked in the local database, not only on the server.
        waitFor { runBlocking { session.db.conversations.get(conv.cid) }?.isTop == true }
        click(decor, "清空聊天记录")
        click(decor, "清空")
        // Clearing moves the user's minVisibleSeq up to the conversation's last seq, so nothing
        // posted so far stays visible.
        waitFor { synchronized(store) { store.state(conv, session.userId).minVisibleSeq == conv.lastSeq } }
    }

    @Test
    fun searchInAConversationFindsAMessage() {
        val (decor, _, _) = openChat { c, _, peer -> store.post(c, peer, "text", o("text" to "合同第二版已发")) }
        waitFor { "合同第二版已发" in texts(decor) }
        openInfo(decor)
        // The page's rows can follow its title.
        waitFor { "查找聊天记录" in texts(decor) }
        click(decor, "查找聊天记录")
        type(decor, "合同")
        waitFor { texts(decor).any { "合同第二版已发" in it } }
    }

    @Test
    fun aMessageReminderIsSetFromTheMenu() {
        val (decor, _, session) = openChat { c, _, peer -> store.post(c, peer, "text", o("text" to "明天交周报")) }
        waitFor { "明天交周报" in texts(decor) }
        press("明天交周报")
        tap("提醒")
        tap("1 小时后")
        // Waits for the first reminder to be stored in the session's list.
        waitFor { session.messageReminders.items.value.isNotEmpty() }
        // Set again on the same message, the new time replaces the first.
        val first = session.messageReminders.items.value.single().at
        press("明天交周报")
        tap("提醒")
        tap("3 小时后")
        // A later time and still exactly one item show that the second choice replaced the first
        // rather than adding another.
        waitFor { session.messageReminders.items.value.any { it.at > first } }
        assertEquals(1, session.messageReminders.items.value.size)
    }

    @Test
    fun multiSelectFavoritesEverySelectedMessage() {
        val (decor, _, session) = openChat { c, _, peer ->
            store.post(c, peer, "text", o("text" to "甲方案"))
            store.post(c, peer, "text", o("text" to "乙方案"))
        }
        waitFor { "乙方案" in texts(decor) }
        press("甲方案")
        tap("多选")
        // While selecting, a tap lands on the overlay laid over each bubble, not on the bubble.
        val all = windowNodes()
        // The center of the second message's text node is the point to hit.
        val bubble = all.first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "乙方案" } == true }.boundsInRoot.center
        // Among leaf clickables whose bounds contain that point, the smallest area wins: the
        // selection overlay rather than a larger clickable behind it.
        all.filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.children.isEmpty() && it.boundsInRoot.contains(bubble) }
            .minBy { it.boundsInRoot.width * it.boundsInRoot.height }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        // The long-pressed message is expected to count as selected already, so favoriting should
        // cover both messages.
        tap("收藏")
        waitFor {
            synchronized(store) {
                // Favorites are compared through their content's string form, which holds the
                // message text.
                val mine = store.social.favorites.values.filter { it.userId == session.userId && !it.removed }.map { it.content.toString() }
                mine.any { "甲方案" in it } && mine.any { "乙方案" in it }
            }
        }
    }

    @Test
    fun historyByKindListsTheConversationsFiles() {
        val (decor, _, _) = openChat { c, _, peer ->
            store.post(c, peer, "file", o("url" to "${TestServer.server.url}/oss/f/q.pdf", "name" to "报价单.pdf", "size" to 1024, "mime" to "application/pdf"))
        }
        waitFor { texts(decor).any { "报价单.pdf" in it } }
        openInfo(decor)
        // The page's rows can follow its title.
        waitFor { "查找聊天记录" in texts(decor) }
        click(decor, "查找聊天记录")
        click(decor, "文件")
        waitFor { "文件" in texts(decor) && texts(decor).any { "报价单.pdf" in it } }
    }

    @Test
    fun historyBySenderListsThePeersMessages() {
        val (decor, _, _) = openChat { c, _, peer -> store.post(c, peer, "text", o("text" to "对方说的话")) }
        waitFor { "对方说的话" in texts(decor) }
        openInfo(decor)
        tap("查找聊天记录")
        tap("对方发的消息")
        // The filter's own label going away marks the switch from the filter list to its results.
        waitFor { "对方发的消息" !in texts(decor) && texts(decor).any { "对方说的话" in it } }
    }

    @Test
    fun aPlaceOnTheLocationsHistoryPageOpensOnTheMap() {
        val (decor, _, _) = openChat { c, _, peer ->
            store.post(c, peer, "location", o("latitude" to 31.2397, "longitude" to 121.4998, "name" to "外滩", "address" to "中山东一路"))
        }
        waitFor { "外滩" in texts(decor) }
        openInfo(decor)
        // The page's rows can follow its title.
        waitFor { "查找聊天记录" in texts(decor) }
        click(decor, "查找聊天记录")
        click(decor, "位置")
        // A location row's text starts with the address followed by two spaces.
        waitFor { texts(decor).any { it.startsWith("中山东一路  ") } }
        click(decor, "外滩")
        // A consent prompt may come before the map; it is accepted only when shown.
        waitFor { "导航" in texts(decor) || "同意" in texts(decor) }
        if ("同意" in texts(decor)) click(decor, "同意")
        waitFor { texts(decor).containsAll(listOf("导航", "中山东一路")) }
    }

    @Test
    fun favoritesOpenFromTheMeDrawer() {
        val session = signIn()
        synchronized(store) {
            // Written straight into the store with the version bumpFav returns for the user.
            val f = im.stub.server.Favorite(store.id(), session.userId, "text", o("text" to "收起来的话"), o("sender_name" to "李四", "conv_name" to "李四"))
            f.version = store.social.bumpFav(session.userId)
            store.social.favorites[f.id] = f
        }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "我" in texts(decor) }
        click(decor, "我")
        tap("更多")
        tap("收藏")
        waitFor { windowNodes().any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { "收起来的话" in it.text } == true } }
    }

    @Test
    fun aVoiceMessageIsTranscribed() {
        val (decor, _, _) = openChat { c, _, peer ->
            store.post(c, peer, "audio", o("url" to "${TestServer.server.url}/oss/f/v.m4a", "duration_ms" to 3000, "size" to 4096))
        }
        // The bubble's label is the audio's duration, 3000 ms shown as 3 followed by a mark.
        waitFor { "3\u2033" in texts(decor) }
        press("3\u2033")
        tap("转文字")
        // The stub's transcript is expected to mention the three-second length.
        waitFor { texts(decor).any { "语音 3 秒" in it } }
    }

    @Test
    fun aMessageIsAddedToTheCalendar() {
        val (decor, _, _) = openChat { c, _, peer -> store.post(c, peer, "text", o("text" to "周五下午评审")) }
        waitFor { "周五下午评审" in texts(decor) }
        press("周五下午评审")
        tap("添加到日程")
        waitFor { windowNodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "周五下午评审" } }
    }

    @Test
    fun scrollingUpLoadsOlderPages() {
        // A group of its own: the top of its history is the first page posted, not the messages other tests left with 李四.
        val (_, decor) = openRow("旧页组") { me ->
            val c = store.convs.getValue(store.social.createGroup(me, "旧页组", listOf(userId("13800000002"))).cid)
            // 120 posts are more than the chat shows at first, so the oldest appears only after
            // scrolling back.
            repeat(120) { store.post(c, userId("13800000002"), "text", o("text" to "旧页$it")) }
        }
        waitFor { "旧页119" in texts(decor) }
        // The first message must be missing at first, or the scroll below would prove nothing.
        check("旧页0" !in texts(decor))
        waitFor {
            val list = nodes(decor).first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            // The count read may be a row ahead of the list while a page arrives (the scroll then throws): the next round asks again.
            runCatching { list.config[SemanticsActions.ScrollToIndex].action!!.invoke(list.config[SemanticsProperties.CollectionInfo].rowCount - 1) }
            "旧页0" in texts(decor)
        }
    }

    @Test
    fun aRefusedMessageIsSentAgain() {
        // A block entry keyed by the peer that holds the user is expected to make the server
        // refuse the send.
        val (decor, conv, session) = openChat { _, me, peer -> store.social.blocks.getOrPut(peer) { LinkedHashMap() }[me] = 1L }
        type(decor, "再发一次")
        click(decor, "发送")
        // The resend control is found by its click label.
        fun retry() = windowNodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick)?.label == "重发" }
        waitFor { retry() != null }
        // The block is lifted before the resend so it can go through.
        synchronized(store) { store.social.blocks[userId("13800000002")]?.remove(session.userId) }
        retry()!!.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.text() == "再发一次" } } }
    }

    /** Signs in, lets [seed] post on the server, then opens the conversation the list shows as [row]. */
    private fun openRow(row: String, seed: (me: Long) -> Unit): Pair<android.app.Activity, View> {
        val session = signIn()
        synchronized(store) { seed(session.userId) }
        awaitSynced(session)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { row in texts(main.window.decorView) }
        click(main.window.decorView, row)
        return main to main.window.decorView
    }

    /**
     * Waits until the app has pulled the newest messages of each of the user's conversations on the server, so a chat
     * opens on its whole newest page and no batch still arriving moves the list while a test scrolls it.
     */
    private fun awaitSynced(session: im.app.AccountSession) = waitFor {
        // Every server conversation the user belongs to must have a local syncedSeq at or past its
        // lastSeq. A conversation not yet stored locally counts as -1, so the wait holds until it
        // is saved.
        synchronized(store) { store.convs.values.filter { session.userId in it.members }.map { it.cid to it.lastSeq } }
            .all { (cid, last) -> (runBlocking { session.db.conversations.get(cid) }?.syncedSeq ?: -1L) >= last }
    }

    /** Clicks the node whose click label is [label] (icon buttons show no text). */
    private fun tapLabel(label: String) {
        // Waits for the label first, because the control may appear only after the screen changes.
        waitFor { windowNodes().any { it.config.getOrNull(SemanticsActions.OnClick)?.label == label } }
        windowNodes().first { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Clicks the innermost clickable node with a text containing [part]. */
    private fun tapContaining(part: String) {
        fun androidx.compose.ui.semantics.SemanticsNode.size(): Int = 1 + children.sumOf { it.size() }
        fun androidx.compose.ui.semantics.SemanticsNode.shows(): Boolean =
            config.getOrNull(SemanticsProperties.Text)?.any { part in it.text } == true || children.any { it.shows() }
        // Matching on a substring lets a row be clicked whose text holds more than the part, such
        // as a search result. Unlike act, there is no wait first, and minBy throws if nothing
        // matches.
        windowNodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows() }.minBy { it.size() }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * True once the user has a message in conv that passes check, read under the store lock.
     */
    private fun sent(conv: Conv, me: Long, check: (im.stub.server.Msg) -> Boolean) =
        synchronized(store) { conv.msgs.any { it.senderId == me && check(it) } }

    @Test
    fun theUnreadPillJumpsToTheFirstUnreadMessage() {
        val (_, decor) = openRow("未读组") { me ->
            val c = store.convs.getValue(store.social.createGroup(me, "未读组", listOf(userId("13800000004"))).cid)
            // 30 messages from the other member make the unread count 30.
            repeat(30) { store.post(c, userId("13800000004"), "text", o("text" to "未读$it")) }
        }
        waitFor { "30 条新消息" in texts(decor) }
        // The oldest unread message starts off screen, so seeing it later proves the jump.
        check("未读0" !in texts(decor))
        tapLabel("30 条新消息") // the unread pill, not the bottom one that counts arrivals with the same words
        waitFor { "未读0" in texts(decor) }
    }

    /** The more panel's history entry: search in this chat, open to groups too. */
    private fun openHistory() {
        tapLabel("更多")
        tap("聊天记录")
    }

    @Test
    fun aSearchResultLocatesItsMessageInTheChat() {
        val (_, decor) = openRow("定位组") { me ->
            val c = store.convs.getValue(store.social.createGroup(me, "定位组", listOf(userId("13800000002"))).cid)
            // The target comes first with 80 fillers after it, so it starts out of view and
            // locating it must bring the chat back to it.
            store.post(c, userId("13800000002"), "text", o("text" to "定位目标甲"))
            repeat(80) { store.post(c, userId("13800000002"), "text", o("text" to "填充$it")) }
        }
        waitFor { "填充79" in texts(decor) }
        openHistory()
        type(decor, "定位目标")
        waitFor { texts(decor).any { "定位目标甲" in it } }
        tapContaining("定位目标甲")
        // Both the target and the first filler on screen show the chat moved to the target's
        // place.
        waitFor { "填充0" in texts(decor) && "定位目标甲" in texts(decor) }
    }

    @Test
    fun aQuickPhrasePickedAfterTheHashIsSent() {
        val (decor, conv, session) = openChat { _, _, _ -> }
        // Quick phrases are set in the session directly, not through the UI.
        session.quickPhrases.update { listOf("收到，马上处理") }
        // Typing # is expected to open the phrase sheet.
        type(decor, "#")
        waitFor { windowNodes().any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "收到，马上处理" } == true } }
        tap("收到，马上处理")
        tap("发送")
        waitFor { sent(conv, session.userId) { it.text() == "收到，马上处理" } }

        // The sheet's manage row opens the quick phrases page, where tapping a phrase edits it.
        type(decor, "#")
        tap("管理常用语")
        tap("收到，马上处理")
        waitFor { windowNodes().any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "编辑常用语" } == true } }
    }

    @Test
    fun aMemberPickedAfterTheAtIsMentionedInTheSentText() {
        lateinit var conv: Conv
        var self = 0L
        val lisi = userId("13800000002")
        val (_, decor) = openRow("提醒组") { me ->
            self = me
            conv = store.convs.getValue(store.social.createGroup(me, "提醒组", listOf(lisi)).cid)
            store.post(conv, me, "text", o("text" to "开会"))
        }
        waitFor { "开会" in texts(decor) }
        // Typing @ in a group is expected to open the member list.
        type(decor, "@")
        waitFor { windowNodes().any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "李四" } == true } }
        tap("李四")
        tap("发送")
        // The sent message must list the member in mentionIds and start with the inserted mention.
        waitFor { sent(conv, self) { lisi in it.mentionIds && it.text().startsWith("@李四") } }
    }

    @Test
    fun aMessageIsForwardedToAnotherConversation() {
        val carol = userId("13800000003")
        lateinit var other: Conv
        val (decor, _, session) = openChat("13800000004", "赵六") { c, me, peer ->
            other = store.single(me, carol)
            store.post(other, carol, "text", o("text" to "王五在"))
            store.post(c, peer, "text", o("text" to "转给王五的话"))
        }
        waitFor { "转给王五的话" in texts(decor) }
        press("转给王五的话")
        tap("转发")
        waitFor { windowNodes().any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "发送给" } == true } }
        tap("王五")
        // The confirm label carries the number of picked targets, here 1.
        tap("确定（1）")
        tap("发送")
        waitFor { sent(other, session.userId) { it.text() == "转给王五的话" } }
    }

    @Test
    fun aMergedChatRecordIsSentAndOpens() {
        val (decor, conv, session) = openChat("13800000004", "赵六") { c, _, peer ->
            store.post(c, peer, "text", o("text" to "合并甲"))
            store.post(c, peer, "text", o("text" to "合并乙"))
        }
        waitFor { "合并乙" in texts(decor) }
        press("合并甲")
        tap("多选")
        tap("转发")
        tap("合并转发")
        tap("赵六")
        tap("确定（1）")
        tap("发送")
        // A merged forward is expected to arrive as a single message of type chat_record.
        waitFor { sent(conv, session.userId) { it.type == "chat_record" } }
        waitFor { "聊天记录" in texts(decor) }
        click(decor, "聊天记录")
        // The record page shows its title and the original text, and the bubble's label is gone
        // from the screen.
        waitFor { "张三和赵六的聊天记录" in texts(decor) && "合并甲" in texts(decor) && "聊天记录" !in texts(decor) }
    }

    @Test
    fun aStickerIsSentFromTheEmojiPanel() {
        val (decor, conv, session) = openChat { _, me, _ ->
            store.social.stickers.getOrPut(me) { ArrayList() }.add(
                o("sticker_id" to store.id(), "url" to "${TestServer.server.url}/oss/f/s.png", "thumb_url" to "${TestServer.server.url}/oss/f/s.png", "width" to 120, "height" to 120, "size" to 2048),
            )
            // The sticker is added to the user's list, then bumpStickers is called for that user.
            store.social.bumpStickers(me)
        }
        tapLabel("表情")
        tapLabel("我的表情")
        waitFor { windowNodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("表情") == true && it.config.getOrNull(SemanticsActions.OnClick) != null } }
        // A sticker cell is the first clickable node whose content description contains the same
        // word as the panel's label.
        windowNodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("表情") == true && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Stickers are expected to go out as image messages whose content mentions sticker.
        waitFor { sent(conv, session.userId) { it.type == "image" && "sticker" in it.content.toString() } }
    }

    @Test
    fun aDayInTheCalendarOpensTheChatAtThatDaysFirstMessage() {
        val (_, decor) = openRow("日期组") { me ->
            val c = store.convs.getValue(store.social.createGroup(me, "日期组", listOf(userId("13800000003"))).cid)
            // All on the phone, so the day's first message is the same whether the calendar's month comes from the phone or the server.
            repeat(20) { store.post(c, userId("13800000003"), "text", o("text" to "日$it")) }
        }
        waitFor { "日19" in texts(decor) }
        check("日0" !in texts(decor))
        openHistory()
        click(decor, "日期")
        // Today's day of the month as text, for finding its cell in the calendar.
        val today = java.time.LocalDate.now().dayOfMonth.toString()
        // day() finds a clickable cell that isn't disabled and has a child showing today's number.
        fun day() = windowNodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Disabled) == null && it.children.any { c -> c.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == today } == true } }
        waitFor { day() != null }
        day()!!.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { "日0" in texts(decor) }
    }

    /** Posts a file with real bytes from [sender] to [c]. */
    private fun postFile(c: Conv, sender: Long, name: String, mime: String, bytes: ByteArray) {
        // The object is created, filled with the bytes, then posted with its url, name, size and
        // mime, so the chat's file has real content behind it.
        val f = store.files.newObject(sender, "file", name, mime)
        store.files.put(f, bytes)
        store.post(c, sender, "file", o("url" to store.files.fileUrl(f.key), "name" to f.name, "size" to f.size, "mime" to f.mime))
    }

    @Test
    fun aFileIsSavedToTheDownloadsFromItsMenu() {
        val (decor, _, session) = openChat("13800000004", "赵六") { c, _, peer -> postFile(c, peer, "清单.txt", "text/plain", "清单内容".toByteArray()) }
        waitFor { "清单.txt" in texts(decor) }
        press("清单.txt")
        tap("保存")
        // items may be null before the downloads list loads; null counts as not yet.
        waitFor { session.downloads.items.value?.any { it.name == "清单.txt" } == true }
    }

    @Test
    fun aFileFromAnotherChatIsPickedAndSent() {
        val carol = userId("13800000003")
        // The file is posted in another chat, the one with the third user, so it can only reach
        // this chat by being picked.
        val (decor, conv, session) = openChat { _, me, _ -> postFile(store.single(me, carol), carol, "周计划.pdf", "application/pdf", ByteArray(1024) { it.toByte() }) }
        tapLabel("更多")
        tap("文件")
        waitFor { windowNodes().any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "周计划.pdf" } == true } }
        tap("周计划.pdf")
        // The send button's label carries the number of files selected, here 1.
        tap("发送(1)")
        waitFor { sent(conv, session.userId) { it.type == "file" && it.text() == "周计划.pdf" } }
    }

    @Test
    fun anImageBubbleOpensTheViewer() {
        val (decor, _, _) = openChat("13800000004", "赵六") { c, _, peer ->
            val png = java.io.ByteArrayOutputStream().also { android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            val f = store.files.newObject(peer, "image", "p.png", "image/png")
            store.files.put(f, png)
            store.post(c, peer, "image", o("url" to store.files.fileUrl(f.key), "width" to 80, "height" to 60, "size" to png.size))
        }
        fun images() = windowNodes().filter { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("图片") == true }
        waitFor { images().isNotEmpty() }
        // The viewer adds another node described as an image, so a count above before shows it
        // opened.
        val before = images().size
        fun androidx.compose.ui.semantics.SemanticsNode.size(): Int = 1 + children.sumOf { it.size() }
        fun androidx.compose.ui.semantics.SemanticsNode.holds(): Boolean =
            config.getOrNull(SemanticsProperties.ContentDescription)?.contains("图片") == true || children.any { it.holds() }
        // The innermost clickable holding an image description in its subtree is the bubble.
        windowNodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.holds() }.minBy { it.size() }
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { images().size > before }
    }

    @Test
    fun aVideoBubbleOpensTheVideoViewer() {
        openChat("13800000004", "赵六") { c, _, peer ->
            val f = store.files.newObject(peer, "file", "片段.mp4", "video/mp4")
            store.files.put(f, ByteArray(2048))
            store.post(c, peer, "file", o("url" to store.files.fileUrl(f.key), "name" to f.name, "size" to f.size, "mime" to f.mime, "video" to o("width" to 64, "height" to 48, "duration_ms" to 3000)))
        }
        // The bubble shows the length; the viewer's control bar shows the position beside it.
        fun shows(t: String) = windowNodes().any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true }
        waitFor { shows("0:03") }
        tap("0:03")
        waitFor { shows("0:00") }
    }

    @Test
    fun aFileIsSavedToTheDriveFromItsMenu() {
        val session = signIn()
        synchronized(store) { postFile(store.single(session.userId, userId("13800000004")), userId("13800000004"), "存档.txt", "text/plain", "存档内容".toByteArray()) }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The menu offers the drive once the page blocks allow it.
        waitFor { "云盘" in texts(decor) && "赵六" in texts(decor) }
        click(decor, "赵六")
        waitFor { "存档.txt" in texts(decor) }
        press("存档.txt")
        tap("存到云盘")
        waitFor { "企业空间" in texts(decor) }
        click(decor, "企业空间")
        // Waits for an enabled, clickable save-here control, whether its text is on the node or on
        // one of its children.
        waitFor { nodes(decor).any { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Disabled) == null && (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "保存到此处" } == true || n.children.any { c -> c.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "保存到此处" } == true }) } }
        click(decor, "保存到此处")
        // A drive node with the file's name, created by the user, shows that the save reached the
        // server.
        waitFor { synchronized(store) { store.files.nodes.values.any { it.name == "存档.txt" && it.createdBy == session.userId } } }
    }

    @Test
    fun sendingALocationOpensThePlacePickerForThisChat() {
        val (decor, _, _) = openChat { _, _, _ -> }
        tapLabel("更多")
        tap("位置")
        tap("发送位置")
        // The consent prompt is accepted only if it shows.
        if ("同意" in texts(decor)) click(decor, "同意")
        // The place picker counts as open once it has an editable field and the search prompt
        // shows.
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsProperties.EditableText) != null && "搜索地点" in texts(decor) } }
    }
}
