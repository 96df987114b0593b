/*
 * Schedules, cancels and posts local message reminders through AlarmManager and the notification
 * manager. reschedule turns the pending reminders into "cid:seq" keys, cancels stored alarms that
 * are gone or belong to another user, sets one broadcast alarm per key, then saves the user and
 * key set in shared preferences for the next reschedule or cancelAll. Each alarm's PendingIntent
 * is rebuilt from the same user, cid and seq, so cancelling works only while these match what was
 * scheduled. The receiver later calls show, whose notification id comes from the same hash.
 */
package im.app.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.jk.im.R
import im.app.AppGraph
import im.app.MainActivity
import im.core.presentation.MessageReminder
import im.core.presentation.MessageReminders

object MessageReminderAlarms {

    /**
     * Synchronized so two reschedule or cancelAll calls cannot interleave reading and rewriting
     * the stored key set.
     */
    @Synchronized
    fun reschedule(
        context: Context,
        userId: Long,
        reminders: List<MessageReminder>,
        now: Long = System.currentTimeMillis(),
    ) {
        val prefs = context.getSharedPreferences("message_reminder_alarms", Context.MODE_PRIVATE)
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = MessageReminders.pending(now, reminders)
        // If two pending reminders share a cid and seq, associateBy keeps the last one.
        val keys = pending.associateBy { "${it.cid}:${it.seq}" }
        val oldUserId = prefs.getLong("user", 0L)
        val oldKeys = prefs.getStringSet("scheduled", emptySet()).orEmpty()
        for (key in oldKeys) {
            // A user switch cancels every old alarm, using the old user id so the lookup intent
            // matches the scheduled one.
            if (oldUserId != userId || key !in keys) {
                cancelKey(context, alarmManager, oldUserId, key)
            }
        }
        // Below Android 12 exact alarms need no special access; from 12 on, without that access,
        // alarms are set inexact.
        val allowExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
        for ((_, reminder) in keys) {
            // Setting an alarm with an equal PendingIntent replaces the earlier one, so keys that
            // are already scheduled just move to their new time.
            val intent = alarmIntent(context, userId, reminder.cid, reminder.seq, create = true) ?: continue
            try {
                if (allowExact) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.at, intent)
                else alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.at, intent)
            } catch (_: SecurityException) {
                // Access can be revoked between the check and the call, so a SecurityException
                // falls back to an inexact alarm.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.at, intent)
            }
        }
        // Written last, so the saved set names exactly the keys just scheduled under userId.
        prefs.edit()
            .putLong("user", userId)
            .putStringSet("scheduled", keys.keys.toSet())
            .apply()
    }

    @Synchronized
    fun cancelAll(context: Context, userId: Long) {
        val prefs = context.getSharedPreferences("message_reminder_alarms", Context.MODE_PRIVATE)
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val oldUserId = prefs.getLong("user", 0L)
        // A stored 0 means nothing was saved; a different non-zero user means these alarms are not
        // the caller's, so nothing, not even notifications, is touched.
        if (oldUserId != 0L && oldUserId != userId) return
        for (key in prefs.getStringSet("scheduled", emptySet()).orEmpty()) {
            if (alarmManager != null) cancelKey(context, alarmManager, oldUserId, key)
        }
        // Clearing removes both user and keys, so the next reschedule has no old keys to cancel.
        prefs.edit().clear().apply()
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.activeNotifications
            ?.filter { it.notification.channelId == "message_reminder" }
            ?.forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * Malformed keys are skipped. With create false a missing PendingIntent gives null and nothing
     * happens; otherwise both the alarm and the PendingIntent are cancelled so later lookups no
     * longer find it.
     */
    private fun cancelKey(context: Context, alarmManager: AlarmManager, userId: Long, key: String) {
        val parts = key.split(':')
        val cid = parts.getOrNull(0)?.toLongOrNull() ?: return
        val seq = parts.getOrNull(1)?.toLongOrNull() ?: return
        val intent = alarmIntent(context, userId, cid, seq, create = false) ?: return
        alarmManager.cancel(intent)
        intent.cancel()
    }

    fun show(context: Context, reminder: MessageReminder, showContent: Boolean) {
        // From Android 13 posting needs the runtime permission; without it the reminder is
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(
                "message_reminder",
                "消息提醒",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "自己设的消息稍后提醒"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
        val hash = reminder.cid * 1000003L + reminder.seq
        // Same fold as the alarm request code, so a pair's notification id equals its alarm
        // request code.
        val id = ((hash xor (hash ushr 32)).toInt() and 0x0fffffff) or 0x50000000
        // With showContent false the conversation name and message line stay off the notification.
        val detail = if (showContent) "${reminder.convName}：${reminder.line}" else "你设置的一条消息提醒"
        val notification = NotificationCompat.Builder(context, "message_reminder")
            .setSmallIcon(R.drawable.ic_notifications)
            .setContentTitle("提醒")
            .setContentText(detail)
            .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    id,
                    Intent(context, MainActivity::class.java).apply {
                        putExtra("im.app.OPEN_REMINDER_CID", reminder.cid)
                        putExtra("im.app.OPEN_REMINDER_SEQ", reminder.seq)
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        // A failure in notify is caught, so it does not throw out of show.
        runCatching { context.getSystemService(NotificationManager::class.java)?.notify(id, notification) }
    }

    private fun alarmIntent(
        context: Context,
        userId: Long,
        cid: Long,
        seq: Long,
        create: Boolean,
    ): PendingIntent? {
        val intent = Intent(context, MessageReminderReceiver::class.java)
            .setAction("im.app.MESSAGE_REMINDER_ALARM")
            .putExtra("user_id", userId)
            .putExtra("cid", cid)
            .putExtra("seq", seq)
        // Request code derived from (cid, seq), folded into the 0x5xxxxxxx range
        val hash = cid * 1000003L + seq
        // For cid 1 and seq 2: hash 1000005 has no high bits, so the xor leaves 0xF4245, the mask
        // keeps it, and setting 0x50000000 gives 0x500F4245.
        val requestId = ((hash xor (hash ushr 32)).toInt() and 0x0fffffff) or 0x50000000
        val flags = if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE
        return PendingIntent.getBroadcast(context, requestId, intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }
}
