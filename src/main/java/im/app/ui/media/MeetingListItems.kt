/*
 * Pieces of the meetings list's lazy sections: the key function over a section's list, the rows
 * of the upcoming scheduled meetings, and the item under the history that shows the next page
 * loading.
 */
package im.app.ui.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.jk.im.R
import im.app.meeting.MeetingBoard
import im.app.ui.components.LoadingState
import im.app.ui.meeting.MeetingEntry
import im.app.ui.meeting.MeetingRow
import im.core.model.CalendarEvent
import im.core.presentation.CardUi
import java.time.ZoneId

/** The key of each item: the section's key function applied to the item at the index. */
class AlbumListKeys(private val keyOf: Function1<*, *>, private val list: List<*>, private val classId: Int) : (Int) -> Any {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any = (keyOf as (Any?) -> Any).invoke(list[index])
}

/** The upcoming scheduled meetings: title and start time; a tap opens the calendar event. */
class AlbumListRows(
    private val upcoming: List<*>,
    private val nowMs: Long,
    private val onOpen: Function1<*, *>,
    private val detail: MutableState<*>,
    private val entry: MeetingEntry,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        val e = upcoming[index] as CalendarEvent
        (::MeetingRow as (String, String, Int, () -> Unit, Composer, Int) -> Unit)(
            e.title, CardUi.time(e.startAt, nowMs, ZoneId.systemDefault()), R.drawable.ic_calendar_month,
            { (onOpen as (Long) -> Any?).invoke(e.eventId) }, composer, 0,
        )
    }
}

/** Under the history: the loading row while the next page loads. */
class PdfMoreItem(private val classId: Int, private val board: MeetingBoard, private val history: MutableState<MeetingBoard.History>) :
    (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        if (history.value.loading) (@androidx.compose.runtime.Composable { LoadingState(null, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 0)
    }
}
