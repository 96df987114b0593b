/*
 * Renders an event's notes as selectable text, passing openUrl to linkedBody so the caller decides
 * how opened URLs are handled.
 */
package im.app.ui.calendar

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import im.app.ui.theme.ImColors
import im.core.model.CalendarEvent

import im.app.ui.announce.linkedBody

@Composable
internal fun NotesBlock(
    event: CalendarEvent,
    openUrl: (String) -> Unit,
    c: ImColors,
) {
    SelectionContainer {
        Text(
            text = event.notes.linkedBody(openUrl),
            style = InfoBody,
            color = c.text2,
        )
    }
}
