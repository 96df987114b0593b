/*
 * Builds rows for lazy lists in the calendar day view. One row takes a calendar event by index and
 * opens it on click. The other renders a drive change as a sentence made of the actor, an action
 * verb and the item name, followed by its time and a divider. Both read their list at the given
 * index, so the index must be in range.
 */
package im.app.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.CalendarEvent
import im.core.presentation.DriveUi
import im.core.protocol.DriveChange
import java.time.LocalDate

@Composable
internal fun LazyItemScope.eventRowItem(
    index: Int,
    events: List<CalendarEvent>,
    date: LocalDate,
    selfId: Long,
    openEvent: (Long?) -> Unit,
) {
    // A click reports this event's id to openEvent, and the row also receives the date and viewer
    // id.
    val event = events[index]
    EventRow(event, date, selfId) { openEvent(event.eventId) }
}

@Composable
internal fun LazyItemScope.driveChangeRowItem(
    index: Int,
    changes: List<DriveChange>,
    colors: ImColors,
    userName: (Long) -> CharSequence,
    selfId: Long,
) {
    val change = changes[index]
    // The phrase takes the remaining width, so the single-line timestamp keeps its full size.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val roles = DriveUi.ROLES
        // An empty user name falls back to a generic "someone" label.
        val actor = userName(change.userId).toString().ifEmpty { "有人" }
        // Any op not listed here falls back to a generic "changed" verb.
        val placeVerb = when (change.op) {
            "version"  -> "更新了版本"
            "move_out" -> "移出了"; "move_in"  -> "移入了"
            "trash"    -> "删除了"; "restore"  -> "恢复了"
            "rename"   -> "改名为"; "purge"    -> "彻底删除了"
            "acl"      -> "改了权限"; "create"   -> "新建了"
            else       -> "改动了"
        }
        // With an empty name only the actor and verb appear. Otherwise the name follows in corner
        // brackets, so op "trash" on a.txt gives the actor, the delete verb, then 「a.txt」.
        val phrase = if (change.name.isEmpty()) "$actor $placeVerb"
                     else "$actor $placeVerb「${change.name}」"
        Text(phrase, Modifier.weight(1f), color = colors.text, style = ImType.body)
        Spacer(Modifier.width(16.dp))
        // DriveUi.time formats the change time using the viewer id.
        Text(DriveUi.time(change.at, selfId), color = colors.text4, style = ImType.meta,
            maxLines = 1)
    }
    // A 1 dp divider follows every row, the last one included.
    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
}
