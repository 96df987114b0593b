/*
 * Turns changes in the account's conversation, user, group and friend data into system
 * notifications, and separately raises one notice for failed sends. start launches three
 * coroutines: one feeds send-queue failures to onSendFailed, one clears failure notices when the
 * app comes to the foreground, and one runs adopt to take over notifications left from an earlier
 * process before feeding each combined snapshot and the show-content setting to onChange. onChange
 * compares each conversation's highest sequence number with the detector's record to find new
 * messages, cancels notices for read or deleted conversations, posts one notification per
 * conversation and keeps a group summary in step. The active set and summary count are shared
 * under activeLock; the failure map and titles sit behind the failLock mutex.
 */
package im.app.notify

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

import com.jk.im.R

import im.app.AccountSession
import im.app.ImApplication
import im.app.MainActivity
import im.core.model.ConvType
import im.core.model.Conversation
import im.core.model.Friend
import im.core.model.GroupInfo
import im.core.model.ImLog
import im.core.model.MessageStatus
import im.core.model.User
import im.core.presentation.SendFailNotice
import im.core.presentation.MessageNotify
import im.core.presentation.NameResolver
import im.core.presentation.NewMessageDetector
import im.core.presentation.OrgTree
import im.core.presentation.SummaryFormatter
import im.core.sync.SendQueue

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 收消息通知的运行期引擎。
 *
 * 观察会话 / 用户 / 群 / 好友，任一变化即按 [NewMessageDetector] 的序号记录判出新消息并发通知，
 * 同时撤掉已读或已删会话的通知、维护汇总通知；另负责发送失败提醒。
 */
class MessageNotifier(internal val context: Context, internal val account: AccountSession) {
    /**
     * The cast throws ClassCastException if the application context is not an ImApplication.
     */
    val app: ImApplication get() = context.applicationContext as ImApplication

    /**
     * Holds the per-cid lastSeq record and the primed flag; only onChange touches it, and onChange
     * runs one snapshot at a time inside a single collect.
     */
    internal val detector = NewMessageDetector()

    /** 已发出通知的会话 cid，只在 [activeLock] 内读写。 */
    internal val active = HashSet<Long>()
    /**
     * A plain monitor is enough here because no suspending call happens while it is held.
     */
    internal val activeLock = Any()

    /** 发送失败提醒：localId → cid。与 [failTitles] 一同由 [failLock] 保护。 */
    private val sendFails = SendFailNotice()
    /**
     * A Mutex rather than a monitor, because titleOf suspends on a database read while the lock is
     * held.
     */
    private val failLock = Mutex()

    /** cid → 会话名，收到失败时取一次。 */
    internal val failTitles = HashMap<Long, String>()

    /** 上次汇总通知对应的活跃会话数，-1 表示尚未发过。 */
    internal var summaryCount: Int = -1

    /**
     * One combined view of the four observed sources, rebuilt whenever any of them emits.
     */
    data class Snapshot(
        val convs: List<Conversation>,
        val users: Map<Long, User>,
        val groups: Map<Long, GroupInfo>,
        val friends: Map<Long, Friend>,
    )

    /**
     * Must be called once per notifier; each call launches another set of collectors in the given
     * scope.
     */
    fun start(scope: CoroutineScope) {
        scope.launch {
            account.client.sendQueue.failures.collect { failure ->
                try {
                    // Rethrowing cancellation lets the scope stop this collector, while any other
                    // failure is only logged so later failures still get handled.
                    onSendFailed(failure)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ImLog.sink.log('W', "MessageNotifier", "send failure notify failed", e)
                }
            }
        }
        // 回到前台即清掉发送失败提醒
        scope.launch {
            app.foreground.collect { foreground ->
                if (foreground) clearSendFails()
            }
        }
        /**
         * adopt runs first in the same coroutine, so the active set already holds surviving
         * notifications before the first snapshot arrives.
         */
        scope.launch {
            adopt()
            collectConversations()
        }
    }

    /**
     * Runs until the scope is cancelled; an exception from one snapshot is logged and the next
     * emission is still processed.
     */
    private suspend fun collectConversations() {
        val source = combine(
            account.db.conversations.observeAll(),
            account.users,
            account.db.groups.observeAll().map { list -> list.associateBy { it.groupId } },
            account.friendMap,
        ) { convs, users, groups, friends -> Snapshot(convs, users, groups, friends) }
        // Toggling the show-content setting re-runs onChange with the same snapshot; unchanged
        // sequence numbers then produce no candidates, so only clearing and summary work happens.
        combine(source, account.notifySettings.showDetail) { snapshot, showContent -> snapshot to showContent }
            .collect { (snapshot, showContent) ->
                try {
                    onChange(snapshot, showContent)
                } catch (e: Exception) {
                    ImLog.sink.log('W', "MessageNotifier", "notify failed", e)
                }
            }
    }

    /** 进程重启后接管系统里仍在的通知：撤掉不该留的，其余记入活跃集。 */
    private suspend fun adopt() {
        // Any failure here is logged and startup continues with whatever was added so far.
        try {
            val posted = MessageNotifications.posted(context)
            if (posted.isEmpty()) return
            val uid = account.userId
            val convs = HashMap<Long, Conversation>()
            for (p in posted) {
                // Notifications of another signed-in user are skipped, along with non-positive
                // cids and cids already looked up, so each conversation is read from the database
                // at most once.
                if (p.uid != uid) continue
                if (p.cid <= 0L || convs.containsKey(p.cid)) continue
                val conv = account.db.conversations.get(p.cid)
                if (conv != null) convs[p.cid] = conv
            }
            // The conversation map holds only cids that still exist in this account's database;
            // plan.cancel lists what to remove and plan.conversations the cids to keep as active.
            val plan = OrgTree.plan(posted, uid, convs)
            for (p in plan.cancel) {
                context.getSystemService(NotificationManager::class.java)?.cancel(p.tag, p.id)
            }
            synchronized(activeLock) {
                active.addAll(plan.conversations)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "MessageNotifier", "adopt posted notifications failed", e)
        }
    }

    /**
     * Called for every snapshot, even when nothing is new, because clearing read conversations and
     * the summary update depend on the latest state.
     */
    private suspend fun onChange(snapshot: Snapshot, showContent: Boolean) {
        val userId = account.userId

        // 与上次所见序号比较；首次快照只记录，不提醒
        val candidates = ArrayList<NewMessageDetector.Candidate>()
        for (c in snapshot.convs) {
            // Uses the larger of the two sequence numbers, and records it before the primed check
            // so the first snapshot becomes a baseline.
            val seq = maxOf(c.lastMsgSeq, c.syncedSeq)
            val prev = detector.lastSeq[c.cid]
            detector.lastSeq[c.cid] = seq
            if (!detector.primed) continue
            val after = prev ?: 0L
            // Example: prev 10, now 12, unread 2, not muted gives Candidate(cid, 10, 12, 0); a
            // muted one with mentionSeq 11 gives Candidate(cid, 10, 11, 11) and with mentionSeq 9
            // gives nothing.
            if (seq > after && !c.isDeleted && c.unread > 0L) {
                if (c.isMuted) {
                    // 免打扰会话只在有新的 @ 时提醒
                    if (c.mentionSeq > after) {
                        candidates.add(
                            NewMessageDetector.Candidate(c.cid, after, minOf(seq, c.mentionSeq), c.mentionSeq)
                        )
                    }
                } else {
                    candidates.add(NewMessageDetector.Candidate(c.cid, after, seq, 0L))
                }
            }
        }
        detector.primed = true

        // Read once so every notification and the summary in this pass use the same channel
        // choice.
        val vibrate = account.notifySettings.msgVibrate.value

        // 已读完或已删除的会话撤掉通知
        val cleared = synchronized(activeLock) {
            val ids = snapshot.convs
                .filter { it.cid in active && (it.unread <= 0L || it.isDeleted) }
                .map { it.cid }
            for (cid in ids) active.remove(cid)
            ids
        }
        for (cid in cleared) {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (manager != null) {
                // Folds the high 32 bits into the low ones and keeps 30 bits, then adds an offset.
                // Example: cid 5 gives 5, so id 200005; an id equal to SUMMARY_ID is moved up by
                // one.
                val hash = (cid xor (cid ushr 32)).toInt() and 0x3fffffff
                var id = 200000 + hash
                if (id == SUMMARY_ID) id = 200001 + hash
                manager.cancel(id)
            }
        }

        run notify@{
            // No per-message notifications are posted while the account is closed, migrating, or
            // the app is in the foreground; the summary step below still runs.
            if (candidates.isEmpty() || account.isClosed() || account.migrating.value || app.foreground.value) {
                return@notify
            }
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return@notify
            }
            // Also skipped while pcLogin reports that notifications should be muted.
            if (account.pcLogin.mutesNotifications()) return@notify

            val convById = snapshot.convs.associateBy { it.cid }
            val resolver = NameResolver { id -> snapshot.users[id]?.name ?: "\u7528\u6237$id" }
            // The current user's tenant, or 0 if unknown, is passed to OrgTree.label for labelling
            // peers.
            val tenantId = snapshot.users[userId]?.tenantId ?: 0L
            val securityBots = account.apps.securityBots()

            for (candidate in candidates) {
                val conv = convById[candidate.cid] ?: continue
                // Rechecked per candidate because the database reads suspend and the account may
                // close meanwhile.
                if (account.isClosed()) return@notify
                // Fetches at most 50 messages for the range; the filter below rechecks the range,
                // so a message outside it is never chosen.
                val messages = account.db.messages.newestBetween(
                    candidate.cid, candidate.afterSeq, candidate.upToSeq, 50
                )
                // 取区间内第一条别人发的、未撤回、非静默类型的消息
                val message = messages.firstOrNull { m ->
                    m.msgSeq > candidate.afterSeq && m.msgSeq <= candidate.upToSeq &&
                        (candidate.mentionSeq <= 0L || m.msgSeq == candidate.mentionSeq) &&
                        m.senderId != 0L && m.senderId != userId &&
                        m.status != MessageStatus.REVOKED && m.type !in MessageNotify.SILENT_TYPES
                } ?: continue

                val isGroup = conv.type == ConvType.GROUP
                val title = if (isGroup) {
                    snapshot.groups[conv.groupId]?.name ?: "\u7fa4\u804a"
                } else if (userId > 0L && conv.type == ConvType.SINGLE && conv.peerId == userId) {
                    "\u6587\u4ef6\u4f20\u8f93\u52a9\u624b"
                } else {
                    val name = resolver.name(conv.peerId)
                    val remark = snapshot.friends[conv.peerId]?.remark?.takeIf { !it.isBlank() }
                    // A non-blank friend remark wins over the resolved name, which falls back to a
                    // fixed prefix plus the id when the user is unknown.
                    OrgTree.label(remark ?: name, snapshot.users[conv.peerId], tenantId)
                }

                val summary = SummaryFormatter.messageSummary(message, isGroup, userId, resolver)
                val senderId = message.senderId
                val isBot = snapshot.users[senderId]?.isBot == true
                // Security-bot senders are checked before the generic bot flag, so a bot listed as
                // a security bot always lands on account_notice.
                val channel = when {
                    senderId in securityBots -> "account_notice"
                    isBot -> "app_notice"
                    vibrate -> "messages_vibrate"
                    else -> "messages"
                }
                // Replies are offered only to members and never on the two notice channels.
                val canReply = conv.isMember && channel != "app_notice" && channel != "account_notice"
                if (account.isClosed()) return@notify

                // 未开启显示内容时只给通用提示
                var body = "\u4f60\u6536\u5230\u4e00\u6761\u65b0\u6d88\u606f"
                if (showContent) {
                    val text = summary.ifBlank { "\u4f60\u6536\u5230\u4e00\u6761\u65b0\u6d88\u606f" }
                    body = if (conv.hasMention) "[\u6709\u4eba@\u6211]$text" else text
                }
                // Example: unread 3 puts the count text from mutedCount before the body; unread 1
                // leaves the body as it is.
                if (conv.unread > 1L) {
                    body = SummaryFormatter.mutedCount(conv.unread) + body
                }

                val unread = conv.unread
                val cid = conv.cid
                // If posting is not allowed the builder is skipped, but the cid is still added to
                // the active set below.
                if (MessageNotifications.canPost(context)) {
                    MessageNotifications.ensureChannel(context)
                    val builder = NotificationCompat.Builder(context, channel)
                        .setSmallIcon(R.drawable.ic_notifications)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                        .setNumber(minOf(unread, 999L).toInt())
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setGroup(GROUP_KEY)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(false)
                        .setContentIntent(MessageNotifications.openChat(context, cid, uid = userId))
                    val id = MessageNotifications.idOf(cid)
                    if (canReply) {
                        val intent = Intent(context, MessageActionReceiver::class.java)
                            .setAction(ACTION_REPLY)
                            .putExtra(EXTRA_CID, cid)
                            .putExtra(EXTRA_UID, userId)
                            .putExtra(EXTRA_NOTIFICATION_ID, id)
                        // Reply and mark-read share request code id but carry different actions,
                        // so the system keeps them as two PendingIntents. This one is mutable so
                        // RemoteInput can add the typed reply to it.
                        val pending = PendingIntent.getBroadcast(
                            context, id, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                        )
                        val input = RemoteInput.Builder(MessageActionReceiver.KEY_REPLY).build()
                        val action = NotificationCompat.Action.Builder(0, "\u56de\u590d", pending)
                            .addRemoteInput(input)
                            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                            .setShowsUserInterface(false)
                            .setAllowGeneratedReplies(false)
                            .setAuthenticationRequired(true)
                            .build()
                        builder.addAction(action)
                    }
                    val readIntent = Intent(context, MessageActionReceiver::class.java)
                        .setAction(ACTION_MARK_READ)
                        .putExtra(EXTRA_CID, cid)
                        .putExtra(EXTRA_UID, userId)
                        .putExtra(EXTRA_NOTIFICATION_ID, id)
                    val readPending = PendingIntent.getBroadcast(
                        context, id, readIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    val readAction = NotificationCompat.Action.Builder(0, "\u6807\u4e3a\u5df2\u8bfb", readPending)
                        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                        .setShowsUserInterface(false)
                        .build()
                    builder.addAction(readAction)
                    // uid and cid are stored in the notification extras as well as in the action
                    // intents.
                    builder.addExtras(Bundle().apply {
                        putLong(EXTRA_UID, userId)
                        putLong(EXTRA_CID, cid)
                    })
                    val notification = builder.build()
                    // runCatching keeps a failed notify call from ending the loop over the
                    // remaining candidates.
                    runCatching {
                        context.getSystemService(NotificationManager::class.java)
                            ?.notify(MessageNotifications.idOf(cid), notification)
                    }
                }
                synchronized(activeLock) {
                    active.add(candidate.cid)
                }
            }
        }

        // 活跃会话数变了才更新汇总通知
        val count = synchronized(activeLock) {
            // Returns the new size only when it differs from the last one handled, so an unchanged
            // active count causes no summary call.
            active.size.takeIf { it != summaryCount }?.also { summaryCount = it }
        }
        if (count != null && !account.isClosed()) {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (manager != null) {
                // Example: active rising from 1 to 2 posts the summary with count 2; falling back
                // to 1 cancels it. Alerts stay with the children because of GROUP_ALERT_CHILDREN.
                if (count >= 2 && MessageNotifications.canPost(context)) {
                    MessageNotifications.ensureChannel(context)
                    val intent = Intent(context, MainActivity::class.java).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    // Uses SUMMARY_ID as the request code, so the summary keeps one PendingIntent
                    // that FLAG_UPDATE_CURRENT refreshes in place.
                    val pending = PendingIntent.getActivity(
                        context, SUMMARY_ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    val notification = NotificationCompat.Builder(
                        context,
                        if (vibrate) "messages_vibrate" else "messages"
                    )
                        .setSmallIcon(R.drawable.ic_notifications)
                        .setContentTitle("\u793a\u4f8b\u804a\u5929")
                        .setContentText("$count \u4e2a\u804a\u5929\u6709\u65b0\u6d88\u606f")
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setGroup(GROUP_KEY)
                        .setGroupSummary(true)
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setContentIntent(pending)
                        .build()
                    runCatching { manager.notify(SUMMARY_ID, notification) }
                } else {
                    manager.cancel(SUMMARY_ID)
                }
            }
        }
    }

    /**
     * Every failure updates a single notice under SEND_FAIL_ID instead of posting one per message.
     */
    private suspend fun onSendFailed(failure: SendQueue.Failure) {
        if (account.isClosed() || app.foreground.value ||
            Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val content = failLock.withLock {
            // Checked again after getting the lock, since the app may have come to the foreground
            // or the account closed while waiting.
            if (account.isClosed() || app.foreground.value) return
            val localId = failure.localId
            val cid = failure.cid
            // 重新插入，使最近的失败排在最后
            sendFails.fails.remove(localId)
            sendFails.fails[localId] = cid
            if (!failTitles.containsKey(cid)) {
                // Each cid's title is looked up only once until clearSendFails empties the cache.
                failTitles[cid] = titleOf(cid)
            }
            // If content returns null the whole method returns without posting.
            sendFails.content { failTitles[it] }
        } ?: return

        val channel = if (account.notifySettings.msgVibrate.value) "messages_vibrate" else "messages"
        // The failure is already recorded in the map above even when posting is not allowed.
        if (!MessageNotifications.canPost(context)) return
        MessageNotifications.ensureChannel(context)
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notifications)
            .setContentTitle(content.title)
            .setContentText(content.body)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(MessageNotifications.openChat(context, content.openCid, SEND_FAIL_ID))
            .build()
        runCatching {
            context.getSystemService(NotificationManager::class.java)?.notify(SEND_FAIL_ID, notification)
        }
    }

    /**
     * State is cleared under the lock and the notice cancelled afterwards, so a new failure
     * recorded later starts from an empty map.
     */
    private suspend fun clearSendFails() {
        failLock.withLock {
            sendFails.fails.clear()
            failTitles.clear()
        }
        context.getSystemService(NotificationManager::class.java)?.cancel(SEND_FAIL_ID)
    }

    /** 会话显示名：群取群名，单聊取备注或用户名，自己对自己为文件传输助手。 */
    suspend fun titleOf(cid: Long): String {
        // A missing conversation gives a fixed fallback title.
        val conv = account.db.conversations.get(cid) ?: return "\u804a\u5929"
        if (conv.type != ConvType.GROUP) {
            val me = account.userId
            val peerId = conv.peerId
            if (me > 0L && conv.type == ConvType.SINGLE && peerId == me) {
                return "\u6587\u4ef6\u4f20\u8f93\u52a9\u624b"
            }
            val users = account.users.value
            val name = users[peerId]?.name ?: "\u7528\u6237$peerId"
            val remark = account.friendMap.value[peerId]?.remark?.takeIf { !it.isBlank() }
            // Reads the current values of the users and friend flows instead of a snapshot, so it
            // reflects whatever they hold at call time.
            return OrgTree.label(remark ?: name, users[peerId], users[account.userId]?.tenantId ?: 0L)
        }
        val group = account.db.groups.get(conv.groupId)
        // A blank group name is treated like a missing group and gives the fixed fallback title.
        return group?.name?.takeIf { !it.isBlank() } ?: "\u7fa4\u804a"
    }

    /**
     * Fixed ids, the group key shared by conversation notifications and the summary, and the
     * action and extra keys carried to MessageActionReceiver.
     */
    private companion object {
        const val SUMMARY_ID = 109000
        const val SEND_FAIL_ID = 109001
        const val GROUP_KEY = "im.messages"
        const val ACTION_REPLY = "im.app.notify.REPLY"
        const val ACTION_MARK_READ = "im.app.notify.MARK_READ"
        const val EXTRA_CID = "im.app.notify.CID"
        const val EXTRA_UID = "im.app.notify.UID"
        const val EXTRA_NOTIFICATION_ID = "im.app.notify.NOTIFICATION_ID"
    }
}
