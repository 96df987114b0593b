/*
 * Runs one of three callbacks, chosen by classId. Each casts its argument to the expected type,
 * then returns a value, writes into the shared ref element, or does both. Callers may need to read
 * both the return value and ref.
 */
package im.core.sync.drive

import im.core.model.DriveTransfer
import im.core.presentation.ConversationOrder
import im.core.presentation.MessageReminder
import im.core.presentation.MessageReminders
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonElement

internal class DriveTransfersCallback(
    val ref: Ref.ObjectRef<Any?>,
    /** Selects which of the callbacks this instance runs. */
    val classId: Int,
) : (Any?) -> Any? {
    override operator fun invoke(p: Any?): Any? {
        when (classId) {
            0 -> {
                val transfer = p as DriveTransfer
                val key = ref.element as String
                // Marks the transfer as complete under the key held in ref: done bytes equal
                // size, and the error code resets.
                return transfer.copy(objectKey = key, doneBytes = transfer.size, errorCode = 0)
            }
            1 -> {
                val all = p as List<MessageReminder>
                val now = System.currentTimeMillis()
                // Reminders that fell due within the last day.
                ref.element = all.filter { it.at <= now && now - it.at <= 86_400_000L }
                    .sortedWith(ConversationOrder(24))
                // ref receives only the recent, sorted subset, while the return value is computed
                // over the full list.
                return MessageReminders.pending(now, all)
            }
            else -> {
                val element = p as JsonElement
                ref.element = element
                return Unit
            }
        }
    }
}
