/*
 * The reminder choice of an event being edited: no reminder, or one offset; an all-day event offers
 * times on the day, a timed one offsets before its start. The pick replaces [reminders].
 */
package im.app.ui.calendar

import androidx.compose.runtime.Composable
import im.app.ui.components.ActionSheet
import im.app.ui.components.SheetAction

@Composable
fun ReminderSheet(allDay: Boolean, reminders: List<*>, onDismiss: () -> Unit, onPick: (List<Int>) -> Unit) {
    val choices = if (allDay) listOf(-540, 1440 - 540) else listOf(0, 5, 15, 30, 60, 1440)
    ActionSheet(
        onDismiss,
        listOf(SheetAction("不提醒") { onPick(emptyList()) }) +
            choices.map { m -> SheetAction(reminderLabel(m)) { onPick(listOf(m)) } },
    )
}
