/*
 * Keeps a user's message reminders in one key-value entry, mirrors them in a StateFlow and
 * reschedules the system alarms after every edit. Every edit runs through change, which reads,
 * transforms, writes if needed, publishes and reschedules while holding one mutex, so concurrent
 * add, remove and take calls cannot overwrite each other. loadAndSchedule reuses change as a plain
 * read.
 */
package im.app.reminders

import android.content.Context
import im.core.presentation.MessageReminder
import im.core.presentation.MessageReminders
import im.data.room.RoomImDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the message-reminder set: persists it in the kv store and keeps the system alarms in step.
 * [add] / [remove] change the set and reschedule; [items] exposes the current set.
 */
class MessageReminderRepo(
  private val db: RoomImDatabase,
  private val scope: CoroutineScope,
  private val context: Context,
  private val userId: Long,
  private val onDue: (MessageReminder) -> Unit,
) {
  private val _items = MutableStateFlow<List<MessageReminder>>(emptyList())
  val items: StateFlow<List<MessageReminder>> = _items.asStateFlow()
  private val lock = Mutex()

  /** Applies [transform] to the stored set under the lock; writes back only when it changed, then reschedules. */
  suspend fun change(transform: (List<MessageReminder>) -> List<MessageReminder>) = lock.withLock {
    // Reads the stored entry on each call rather than _items, so storage stays the source of
    // truth.
    val current = MessageReminders.decode(db.kv.get("message_reminders"))
    val next = transform(current)
    // Skips the write when nothing changed, for example a remove with no match, but alarms are
    // still rescheduled.
    if (next != current) db.kv.put("message_reminders", MessageReminders.encode(next))
    _items.value = next
    MessageReminderAlarms.reschedule(context, userId, next)
  }

  fun add(reminder: MessageReminder) {
    // Fire-and-forget: returns before the reminder is stored.
    scope.launch { change { all -> all.filterNot { r -> r.cid == reminder.cid && r.seq == reminder.seq } + reminder } }
  }

  fun remove(cid: Long, seq: Long) {
    scope.launch { change { it.filterNot { r -> r.cid == cid && r.seq == seq } } }
  }

  /** Remove and return the reminder(s) matching [cid]/[seq], or null. */
  suspend fun take(cid: Long, seq: Long): List<MessageReminder>? {
    var taken: List<MessageReminder>? = null
    change { all ->
      val (mine, rest) = all.partition { it.cid == cid && it.seq == seq }
      // No match gives null rather than an empty list.
      taken = mine.takeIf { it.isNotEmpty() }
      rest
    }
    return taken
  }

  /** Load persisted reminders, (re)schedule their alarms, and hand each one to [onDue]. */
  suspend fun loadAndSchedule() {
    var list: List<MessageReminder> = emptyList()
    // The identity transform leaves next equal to current, so nothing is written.
    change { list = it; it }   // no-op change: read current set and (re)schedule the alarms
    list.forEach(onDue)
  }
}
