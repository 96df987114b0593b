/*
 * Builds and manages the app's message notifications: it registers four high-importance channels,
 * maps conversation ids to stable notification ids, builds the tap intent that opens a
 * conversation in MainActivity, and reads back or cancels what is currently shown. Conversation
 * notifications go in the "im.messages" group. Both cancelAll and posted filter active
 * notifications by that group. The two fixed ids 109000 and 109001 are cancelled by cancelAll and
 * skipped by posted. showActionProblem checks permission, creates channels, then posts into a slot
 * chosen by the caller; that slot id is also the PendingIntent request code.
 */
package im.app.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.jk.im.R
import androidx.core.content.ContextCompat
import im.app.MainActivity
import im.core.presentation.NotifyAdoption

/**
 * 消息通知的渠道与创建；会话通知统一归入 "im.messages" 分组。
 */
object MessageNotifications {
    /**
     * Each caller returns early when this lookup yields null, treating a missing manager as
     * nothing to do.
     */
    private val Context.notificationManager
        get() = getSystemService(NotificationManager::class.java)

    /** Android 13 起发通知需 POST_NOTIFICATIONS 运行时权限。 */
    fun canPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * 取消本应用 "im.messages" 分组下的全部通知，以及两格固定 id 的状态/汇总通知。
     * 单条取消失败不影响其余。
     */
    fun cancelAll(context: Context) {
        val manager = context.notificationManager ?: return
        // Reading activeNotifications may throw. A failure becomes an empty list, so then only the
        // two fixed ids below are cancelled.
        val notifications = runCatching { manager.activeNotifications }.getOrNull()
            ?.filter { it.notification.group == "im.messages" }
            .orEmpty()
        for (notification in notifications) {
            // Tag and id are passed together because a notification posted with a tag is not
            // matched by id alone.
            runCatching { manager.cancel(notification.tag, notification.id) }
        }
        // 固定 id 的状态通知与分组汇总通知
        manager.cancel(109000)
        manager.cancel(109001)
    }

    /**
     * 建通知渠道：消息（不振动）、消息（振动）、应用通知、账号安全。
     * 重复创建已存在的渠道无副作用。
     */
    fun ensureChannel(context: Context) {
        val nm = context.notificationManager ?: return
        // 「消息通知 → 振动」关掉时使用的消息渠道
        nm.createNotificationChannel(
            NotificationChannel(
                "messages",
                "新消息（不振动）",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "同事、好友发来的消息；「消息通知 → 振动」关掉时用这个"
                // On a secure lock screen only a redacted form of these notifications is shown.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
        // 带振动的消息渠道
        nm.createNotificationChannel(
            NotificationChannel(
                "messages_vibrate",
                "新消息",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "同事、好友在单聊或群聊里发来的消息"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                // Only this messages channel vibrates. On Android 8 and later, vibration belongs
                // to the channel once it exists, so turning vibration on or off means posting to
                // the other channel.
                enableVibration(true)
            },
        )
        // 工作台应用的待办与提醒走独立渠道，与普通 IM 消息分开
        nm.createNotificationChannel(
            NotificationChannel(
                "app_notice",
                "应用通知",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "工作台应用发来的待办与提醒，如审批、工单、考勤、日程与会议邀请"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                enableVibration(true)
            },
        )
        // 账号安全通知渠道
        nm.createNotificationChannel(
            NotificationChannel(
                "account_notice",
                "账号安全",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "登录提醒、电脑登录确认、密码与手机号变更等账号安全通知"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                enableVibration(true)
            },
        )
    }

    /** 稳定 hash → int id，相同会话复用同一格通知。 */
    fun idOf(cid: Long): Int {
        // Folds the high 32 bits into the low ones and masks to 30 bits, giving 0..0x3FFFFFFF. For
        // example, cid 5 gives id 200005, while cid 0x100000001 folds to 0 and gets id 200000, so
        // distinct cids can share a slot.
        val hash = (cid xor (cid ushr 32)).toInt() and 0x3FFF_FFFF
        // The largest result, 200000 + 1073741823, still fits in an Int.
        val id = 200_000 + hash
        // 避开固定的状态通知 id
        return if (id == 109000) hash + 200_001 else id
    }

    /**
     * 点通知 → 拉起 [im.app.MainActivity] 并把 [cid] 交给它开对应会话。
     */
    fun openChat(context: Context, cid: Long, requestCode: Int = idOf(cid), uid: Long = 0L): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "im.app.OPEN_CHAT"
            putExtra("im.app.OPEN_CID", cid)
            // uid 只在有值时附带
            if (uid > 0L) putExtra("im.app.OPEN_UID", uid)
            // SINGLE_TOP with CLEAR_TOP hands the intent to a running MainActivity instead of
            // stacking a new copy. NEW_TASK allows starting from a non-activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // With FLAG_UPDATE_CURRENT, a later call with the same request code replaces the extras of
        // the existing PendingIntent, so the cid stays current per slot.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, requestCode, intent, flags)
    }

    /**
     * 本应用当前**正在显示**的会话通知快照。与 [cancelAll] 同口径：遍历 active notifications、
     * 只取 "im.messages" 分组内的会话通知（排除状态/汇总格），并从通知 extras 读回 uid/cid/root。
     */
    fun posted(context: Context): List<NotifyAdoption.Posted> {
        val nm = context.notificationManager ?: return emptyList()
        // Unlike cancelAll, a failed read ends here with an empty list.
        val notifications = runCatching { nm.activeNotifications }.getOrNull()
            ?.filter {
                it.notification.group == "im.messages" &&
                    it.id != 109000 &&
                    it.id != 109001
            }
            ?: return emptyList()
        return notifications.map { sbn ->
            val extras = sbn.notification.extras
            // Missing extras or keys read as 0. The last field is true only when a positive ROOT
            // value was stored.
            NotifyAdoption.Posted(
                sbn.tag,
                sbn.id,
                extras?.getLong("im.app.notify.UID", 0L) ?: 0L,
                extras?.getLong("im.app.notify.CID", 0L) ?: 0L,
                (extras?.getLong("im.app.notify.ROOT", 0L) ?: 0L) > 0L,
            )
        }
    }

    /**
     * 在 [notifyId] 这一格显示操作失败提示，点按打开 [cid] 对应会话。
     * 无通知权限或 notifyId==0 时不显示。
     */
    fun showActionProblem(context: Context, notifyId: Int, cid: Long, message: String?) {
        if (!canPost(context) || notifyId == 0) return
        // Creating channels first ensures "messages" exists before the first notify.
        ensureChannel(context)
        // Uses the non-vibrating channel. Reposting to the same slot does not alert again, and
        // tapping removes the notification.
        val notification = NotificationCompat.Builder(context, "messages")
            .setSmallIcon(R.drawable.ic_notifications)
            .setContentTitle("示例通讯")
            .setContentText(message)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setGroup("im.messages")
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openChat(context, cid, notifyId))
            .build()
        // A failing notify is swallowed; the caller gets no signal.
        runCatching { context.notificationManager?.notify(notifyId, notification) }
    }
}
