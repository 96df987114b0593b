/*
 * Fills the meetings lazy list in a fixed order: buttons, upcoming, active, then an empty or retry
 * item, then history. Row sections appear only when they have items. Each section gets a stable
 * string key for its header and key and content-type functions over its own list. Board flags are
 * read from the MutableState values each time this runs, so rebuilding the content picks up the
 * latest state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.meeting

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import im.app.ui.media.AlbumListKeys
import im.app.ui.media.AlbumListRows
import im.app.ui.media.PdfMoreItem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.TextLink
import im.app.ui.media.AlbumListItems3
import im.core.model.CalendarEvent
import im.core.presentation.CardUi
import im.core.presentation.MeetingSelfState
import im.core.protocol.ServerMeeting
import im.app.meeting.MeetingBoard

/** Content of the meetings list: buttons, upcoming, active and history sections. */
class MeetingScreensLambda16(
    val upcoming: List<*>,
    val onCreate: Function0<Unit>,
    val onJoin: Function0<Unit>,
    val onSchedule: Function0<Unit>,
    val nowMs: Long,
    val onOpenMeeting: Function1<*, *>,
    val detail: MutableState<*>,
    val entry: MeetingEntry,
    val activeBoard: MutableState<MeetingBoard.Active>,
    val activeRowState: MutableState<*>,
    val pastBoard: MutableState<MeetingBoard.History>,
    val board: MeetingBoard,
    val historyNowMs: Long,
    val onOpenHistory: Function1<*, *>,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        val column = p1 as LazyListIntervalContent
        // The buttons item is always added, even while every board is still loading.
        column.item("buttons") {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                BigButton(R.drawable.ic_videocam, "发起会议", Modifier.weight(1f), onCreate)
                BigButton(R.drawable.ic_add_circle, "加入会议", Modifier.weight(1f), onJoin)
                BigButton(R.drawable.ic_calendar_month, "预约会议", Modifier.weight(1f), onSchedule)
            }
        }
        if (!upcoming.isEmpty()) {
            column.item("upcoming-title", content = { (lambda_neg_433680862 as (LazyItemScope, Composer, Int) -> Unit)(this, currentComposer, 0) })
            val keys = AlbumListKeys({ e: Any? -> "e-${(e as CalendarEvent).eventId}" }, upcoming, 7)
            val types = AlbumListItems3(upcoming, 2)
            val rows = AlbumListRows(upcoming, nowMs, onOpenMeeting, detail, entry)
            column.items(upcoming.size, keys, types) { i -> (rows as (LazyItemScope, Int, Composer, Int) -> Unit)(this, i, currentComposer, 0) }
        }
        if (!activeBoard.value.items.isEmpty()) {
            column.item("active-title", content = { (lambda_432410713 as (LazyItemScope, Composer, Int) -> Unit)(this, currentComposer, 0) })
            // The list is read once here, so the count, keys, content types and rows all use the
            // same list.
            val items = activeBoard.value.items
            val keys = AlbumListKeys({ a: Any? -> "a-${(a as MeetingBoard.ActiveItem).meeting.meetingId}" }, items, 8)
            val types = AlbumListItems3(items, 3)
            column.items(items.size, keys, types) { i ->
                val item = items[i]
                val label = if (item.self == MeetingSelfState.INVITED) "邀请你加入" else CardUi.format(item.meeting.meetingNo)
                MeetingRow(item.meeting.title, label, R.drawable.ic_videocam_fill) { entry.joinById(item.meeting.meetingId) }
            }
        }
        val loaded = activeBoard.value.loaded
        // The empty item needs both boards loaded with no rows and no upcoming meetings. Because
        // it is checked first, a history board that is loaded and failed but holds no rows shows
        // as empty, not as retry.
        if (loaded && activeBoard.value.items.isEmpty() &&
            pastBoard.value.loaded &&
            pastBoard.value.items.isEmpty() && upcoming.isEmpty()
        ) {
            column.item("empty", content = { (lambda_neg_1802634086 as (LazyItemScope, Composer, Int) -> Unit)(this, currentComposer, 0) })
        } else if (activeBoard.value.failed && !activeBoard.value.loaded ||
            pastBoard.value.failed && pastBoard.value.items.isEmpty()
        ) {
            // && binds tighter than ||. Example: active is loaded and empty, history is failed and
            // not loaded, and there are no upcoming meetings. The empty test fails on the history
            // loaded flag, so the retry item is shown.
            column.item("failed") {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    TextLink("加载失败，点击重试") { MeetingsLoadLambda0(board, 0)() }
                }
            }
        }
        if (!pastBoard.value.items.isEmpty()) {
            column.item("history-title", content = { (lambda_257288411 as (LazyItemScope, Composer, Int) -> Unit)(this, currentComposer, 0) })
            val items = pastBoard.value.items
            val keys = AlbumListKeys({ h: Any? -> "h-${(h as ServerMeeting).meetingId}" }, items, 6)
            val types = AlbumListItems3(items, 1)
            // classId 0 picks the meeting-row branch of MeetingsItemContent, which draws each row
            // with historyNowMs.
            val rows = MeetingsItemContent(items, historyNowMs, onOpenHistory, 0)
            column.items(items.size, keys, types) { i -> (rows as (LazyItemScope, Int, Composer, Int) -> Unit)(this, i, currentComposer, 0) }
            val more = PdfMoreItem(28, board, pastBoard)
            column.item("history-more", content = { (more as (LazyItemScope, Composer, Int) -> Unit)(this, currentComposer, 0) })
        } else if (!pastBoard.value.loaded && !pastBoard.value.failed) {
            // Shown only while history has no rows and is neither loaded nor failed. A failed,
            // empty history gets the retry item above instead.
            column.item("history-loading", content = { (lambda_529809028 as (LazyItemScope, Composer, Int) -> Unit)(this, currentComposer, 0) })
        }
        return Unit
    }
}
