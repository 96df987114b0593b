/*
 * Handles the reminder alarm broadcast: other actions are ignored, then user id, cid and seq are
 * read from the extras. Inside CalendarReminders.runAsync it loads the current account and posts
 * the reminder only when that account's user matches and take returns one.
 */
package im.app.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import im.app.calendar.CalendarReminders

class MessageReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "im.app.MESSAGE_REMINDER_ALARM") return
        val userId = intent.getLongExtra("user_id", 0L)
        val cid = intent.getLongExtra("cid", 0L)
        val seq = intent.getLongExtra("seq", 0L)
        CalendarReminders.runAsync(this) {
            val account = CalendarReminders.account(context) ?: return@runAsync
            // Alarms scheduled for a different user are dropped.
            if (account.userId != userId) return@runAsync
            val reminder = account.messageReminders.take(cid, seq)?.firstOrNull() ?: return@runAsync
            MessageReminderAlarms.show(
                context,
                reminder,
                account.notifySettings.showDetail.value,
            )
        }
    }
}
