/*
 * Turns a calendar alarm broadcast into a notification for one event reminder. onReceive reads the
 * event id, user id and reminder minutes from the intent, then, inside CalendarReminders.runAsync,
 * loads the event for the current account and gives up silently if anything no longer matches.
 * Only after every check passes does it make sure the channel exists, build the text and a tap
 * intent into MainActivity, and post.
 */
package im.app.calendar

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.jk.im.R

import androidx.core.content.ContextCompat
import im.app.MainActivity
import im.core.presentation.CalendarTime

class CalendarAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "im.app.CALENDAR_ALARM") return
        val eventId = intent.getLongExtra("event_id", 0L)
        val userId = intent.getLongExtra("user_id", 0L)
        // A missing extra yields Int.MIN_VALUE, which fails the reminders check below unless that
        // value is in the list.
        val minutes = intent.getIntExtra("minutes", Int.MIN_VALUE)
        CalendarReminders.runAsync(this) {
            val session = CalendarReminders.account(context) ?: return@runAsync
            // Drops alarms scheduled for a different account than the one now signed in.
            if (session.userId != userId) return@runAsync
            val event = session.db.calendar.get(eventId) ?: return@runAsync
            val now = System.currentTimeMillis()
            // 回复状态为 2 / 已结束 / 提醒分钟不在事件提醒列表 → 不弹
            if (event.myRsvp == 2) return@runAsync
            if (event.endAt <= now) return@runAsync
            if (minutes !in event.reminders) return@runAsync
            // 还没到提醒时刻（留 1 分钟余量）就不弹
            if (now < event.startAt - minutes * 60_000L - 60_000L) return@runAsync
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
            ) return@runAsync
            // The channel must exist before notify on this API level; re-creating it with the same
            // id each time keeps it present.
            context.getSystemService(NotificationManager::class.java)?.let { nm ->
                val channel = NotificationChannel(
                    "calendar", "日程提醒", NotificationManager.IMPORTANCE_HIGH,
                )
                channel.description = "日程开始前的提醒"
                channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
                nm.createNotificationChannel(channel)
            }

            // Mixes event id and minutes so each reminder of an event gets its own id. For eventId
            // 10 and minutes 15: 325, masked stays 325, OR 0x4000_0000 gives 1073742149.
            val notificationId =
                (0x4000_0000 or ((event.eventId * 31 + minutes.toLong()).hashCode() and 0x0FFF_FFFF))
            // All-day events show a fixed label; otherwise the time range is used, falling back to
            // rangeText when timeRange gives null.
            val whenText = when {
                event.allDay -> "全天"
                else -> CalendarTime.timeRange(event.startAt, event.endAt)
                    ?: CalendarTime.rangeText(event, now)
            }
            val location = event.location?.name?.takeIf { it.isNotBlank() }
            val body = buildString {
                append(whenText)
                if (location != null) append(" · ").append(location)
                if (event.meeting && !event.allDay) append(" · 视频会议")
            }
            val open = Intent(context, MainActivity::class.java).apply {
                action = "im.app.OPEN_CALENDAR_EVENT"
                putExtra("im.app.OPEN_CALENDAR_EVENT", event.eventId)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Using the notification id as request code keeps each reminder's PendingIntent
            // separate, so FLAG_UPDATE_CURRENT does not overwrite another reminder's extras.
            val pending = PendingIntent.getActivity(
                context, notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(
                context, "calendar",
            ).setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(event.title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            // A failure while posting is swallowed, so the receiver never crashes here.
            runCatching {
                context.getSystemService(NotificationManager::class.java)
                    ?.notify(notificationId, notification)
            }
        }
    }

}
