/*
 * Composables render a calendar event's details from a single CalendarEvent and take colors from
 * ImColors. The title uses bold display type. The attendee row builds one summary line that groups
 * attendees by RSVP state and ends in a chevron icon. Reminders become one text line built from
 * the sorted reminder values.
 */
package im.app.ui.calendar

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.jk.im.R

import im.app.ui.components.ImIcon
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.CalendarEvent
import androidx.compose.ui.unit.dp

@Composable
internal fun EventTitle(
    e: CalendarEvent,
    c: ImColors,
) {
    Text(
        e.title,
        color = c.text,
        style = ImType.display.copy(fontWeight = FontWeight(700)),
    )
}

@Composable
internal fun AttendeeSummaryRow(
    e: CalendarEvent,
    c: ImColors,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        val attendees = e.attendees.orEmpty()
        // The total headcount always comes first, so the line has text even when there are no
        // attendees, e.g. "0 人参加".
        val parts = mutableListOf("${attendees.size} 人参加")
        // Counts go to GroupQr.`attendeeSummary$add` in a fixed order with the shared list:
        // accepted (1), tentative (3), declined (2), no reply (0).
        attendeeSummaryAdd(attendees.count { it.rsvp == 1 }, "接受", parts)
        attendeeSummaryAdd(attendees.count { it.rsvp == 3 }, "待定", parts)
        attendeeSummaryAdd(attendees.count { it.rsvp == 2 }, "拒绝", parts)
        attendeeSummaryAdd(attendees.count { it.rsvp == 0 }, "未回复", parts)
        // The weight takes the row's leftover width, which keeps the chevron pinned at the row's
        // end.
        Text(
            parts.joinToString(" · "),
            Modifier.weight(1f),
            color = c.text,
            style = InfoBody,
        )
        ImIcon(R.drawable.ic_chevron_right, c.text5, 18.dp)
    }
}

@Composable
internal fun ReminderSummary(
    e: CalendarEvent,
    c: ImColors,
) {
    // An empty reminder list shows the fixed 不提醒 text.
    val reminders = e.reminders
    // Duplicates removed, shown in natural order.
    val text = if (reminders.isEmpty()) {
        "不提醒"
    } else {
        // Example: [15, 5, 15] becomes [5, 15], and each value goes through reminderLabel before
        // joining with 、.
        reminders.distinct().sorted().joinToString("、") { reminderLabel(it) }
    }
    Text(text, color = c.text, style = InfoBody)
}
