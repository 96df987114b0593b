/*
 * Keeps the device's AlarmManager reminder alarms in step with a list of calendar events, and
 * gives broadcast receivers a bounded background runner. reschedule turns events into slots keyed
 * "eventId:minutes". It cancels stored keys that are no longer wanted, arms the rest, and saves
 * the key set with the owning user in private preferences. cancelAll reads that same record to
 * undo everything. Both are synchronized on the object, so the stored set and the armed alarms
 * change together.
 */
package im.app.calendar

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import im.app.AccountSession
import im.app.AppGraph.AuthState.LoggedIn
import im.app.ImApplication
import im.core.model.CalendarEvent
import im.core.model.ImLog
import im.core.presentation.GroupQr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Schedules/cancels AlarmManager alarms for upcoming reminders. */
internal object CalendarReminders {

    /**
     * Preference file holding the user id and the key set written by the last reschedule.
     */
    private const val PREFS = "calendar_alarms"
    private const val KEY_USER = "user"
    private const val KEY_SCHEDULED = "scheduled"

    /** Logged-in account, unless it is already closed. */
    internal fun account(context: Context): AccountSession? =
        (context.applicationContext as ImApplication).graph.let { g ->
            (g.auth.value as? LoggedIn)?.account?.takeUnless { it.isClosed() }
        }

    /**
     * With create false, FLAG_NO_CREATE makes this return null when no matching PendingIntent
     * exists, so callers only cancel alarms that are really there.
     */
    private fun alarmIntent(
        context: Context, userId: Long, eventId: Long, minutes: Int, create: Boolean,
    ): PendingIntent? {
        // Example: eventId 5 and minutes 10 give hash 165. The fold and the 28-bit mask leave 165,
        // and setting bit 30 yields request code 0x400000A5.
        val hash = eventId * 31 + minutes
        return PendingIntent.getBroadcast(
            context,
            // Folded hash kept positive and inside a dedicated request-code range.
            ((hash xor (hash ushr 32)).toInt() and 0xFFFFFFF) or 0x40000000,
            Intent(context, CalendarAlarmReceiver::class.java)
                .setAction("im.app.CALENDAR_ALARM")
                .putExtra("user_id", userId)
                .putExtra("event_id", eventId)
                .putExtra("minutes", minutes),
            (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
                PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Parses a stored "eventId:minutes" key, and silently skips keys without a number in either
     * part.
     */
    private fun cancelKey(context: Context, am: AlarmManager, userId: Long, key: String) {
        val parts = key.split(':')
        val event = parts.getOrNull(0)?.toLongOrNull() ?: return
        val minutes = parts.getOrNull(1)?.toIntOrNull() ?: return
        alarmIntent(context, userId, event, minutes, create = false)?.let {
            am.cancel(it)
            it.cancel()
        }
    }

    /** Replaces all scheduled reminder alarms with the active, still-upcoming
     * events. Idempotent: tracked in the calendar_alarms preferences. */
    @Synchronized
    fun reschedule(
        context: Context,
        userId: Long,
        active: List<CalendarEvent>,
        now: Long = System.currentTimeMillis(),
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // These keys use the same format that cancelKey parses and that is persisted at the end.
        val slots = GroupQr.reminderSlots(now, active).associateBy { "${it.eventId}:${it.minutes}" }
        // Reads 0 when nothing is stored yet. Whenever the stored user differs from userId, every
        // stored key is cancelled, not just the ones missing from slots.
        val storedUser = prefs.getLong(KEY_USER, 0L)
        val stored = prefs.getStringSet(KEY_SCHEDULED, emptySet()) ?: emptySet()
        // Cancel what left the plan (dismissed / rescheduled / other account).
        stored.filter { storedUser != userId || it !in slots }
            .forEach { cancelKey(context, am, storedUser, it) }
        // API 31+: setExact needs the user grant — degrade, never crash.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        for (slot in slots.values) {
            // FLAG_UPDATE_CURRENT matches an existing alarm by request code and intent, so
            // rearming a kept slot replaces its alarm rather than adding a second one.
            val pi = alarmIntent(context, userId, slot.eventId, slot.minutes, create = true) ?: continue
            if (canExact) {
                // A missing exact-alarm grant throws SecurityException here —
                // degrade like the guard above, never crash.
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, slot.at, pi)
                    continue
                } catch (_: SecurityException) {
                    // Revoked between canExact and here — fall through.
                }
            }
            // Inexact fallback: the system may defer delivery, but it still wakes the device while
            // idle.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, slot.at, pi)
        }
        // Written only after arming, as the next call's record of what to cancel; apply persists
        // it asynchronously.
        prefs.edit()
            .putLong(KEY_USER, userId)
            .putStringSet(KEY_SCHEDULED, slots.keys.toSet())
            .apply()
    }

    @Synchronized
    fun cancelAll(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val am = context.getSystemService(AlarmManager::class.java)
        // Falls back to 0 when no user is stored, and the same recorded user is used for every
        // cancelKey lookup.
        val userId = prefs.getLong(KEY_USER, 0L)
        val nm = context.getSystemService(NotificationManager::class.java)
        (prefs.getStringSet(KEY_SCHEDULED, emptySet()) ?: emptySet()).forEach {
            am?.let { a -> cancelKey(context, a, userId, it) }
        }
        prefs.edit().clear().apply()
        // Also clear reminder notifications still on screen.
        nm?.activeNotifications?.filter { it.notification.channelId == "calendar" }
            ?.forEach { nm.cancel(it.tag, it.id) }
    }

    /** Runs [block] off the main thread with an explicit deadline, then
     * finishes the pending result — the goAsync contract needs a matching
     * finish() even when the block hangs. */
    internal fun runAsync(receiver: BroadcastReceiver, block: suspend () -> Unit) {
        // goAsync keeps the broadcast alive past onReceive until finish is called on the returned
        // result.
        val pending = receiver.goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // On timeout the block is cancelled and null is returned, so only other exceptions
                // reach the catch.
                withTimeoutOrNull(8_000) { block() }
            } catch (e: Exception) {
                ImLog.sink.log('W', "CalendarReminders", "receiver failed", e)
            } finally {
                // Runs on success, timeout or failure alike, so the pending result is always
                // finished.
                pending.finish()
            }
        }
    }

}
