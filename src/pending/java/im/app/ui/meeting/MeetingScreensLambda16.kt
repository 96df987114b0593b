/*
 * Fills the meetings lazy list in a fixed order: buttons, upcoming, active, then an empty or retry
 * item, then history. Row sections appear only when they have items. Each section gets a stable
 * string key for its header and key and content-type functions over its own list. Board flags are
 * read from the MutableState values each time this runs, so rebuilding the content picks up the
 * latest state.
 */
package im.app.ui.meeting

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import im.app.call.CallControlsItem
import im.app.call.CallRetryItem
import im.app.meeting.MeetingBoard
import im.app.ui.announce.AnnouncementRowsItems
import im.app.ui.media.AlbumListKeys
import im.app.ui.media.AlbumListRows
import im.app.ui.media.PdfMoreItem
import im.app.ui.org.OrgTreeTypes
import im.app.wechat.WeChatLambda1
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
        val buttons = CallControlsItem(onCreate, onJoin, onSchedule, 15)
        // The buttons item is always added, even while every board is still loading.
        column.item("buttons", content = ComposableLambdaImpl(1244564999, buttons, true))
        if (!upcoming.isEmpty()) {
            column.item("upcoming-title", content = `ComposableSingletons$MeetingScreensKt`.`_lambda$_433680862`)
            val keys = AlbumListKeys(WeChatLambda1(1), upcoming, 7)
            val types = OrgTreeTypes(upcoming, 2)
            val rows = AlbumListRows(upcoming, nowMs, onOpenMeeting, detail, entry)
            column.items(upcoming.size, keys, types, ComposableLambdaImpl(-632812321, rows, true))
        }
        if (!activeBoard.value.items.isEmpty()) {
            column.item("active-title", content = `ComposableSingletons$MeetingScreensKt`.`lambda$432410713`)
            // The list is read once here, so the count, keys, content types and rows all use the
            // same list.
            val items = activeBoard.value.items
            val keys = AlbumListKeys(WeChatLambda1(2), items, 8)
            val types = OrgTreeTypes(items, 3)
            val rows = AnnouncementRowsItems(items, entry, detail, activeRowState, 4)
            column.items(items.size, keys, types, ComposableLambdaImpl(-632812321, rows, true))
        }
        val loaded = activeBoard.value.loaded
        // The empty item needs both boards loaded with no rows and no upcoming meetings. Because
        // it is checked first, a history board that is loaded and failed but holds no rows shows
        // as empty, not as retry.
        if (loaded && activeBoard.value.items.isEmpty() &&
            pastBoard.value.loaded &&
            pastBoard.value.items.isEmpty() && upcoming.isEmpty()
        ) {
            column.item("empty", content = `ComposableSingletons$MeetingScreensKt`.`_lambda$_1802634086`)
        } else if (activeBoard.value.failed && !activeBoard.value.loaded ||
            pastBoard.value.failed && pastBoard.value.items.isEmpty()
        ) {
            // && binds tighter than ||. Example: active is loaded and empty, history is failed and
            // not loaded, and there are no upcoming meetings. The empty test fails on the history
            // loaded flag, so the retry item is shown.
            val retry = CallRetryItem(board, 12)
            column.item("failed", content = ComposableLambdaImpl(-1530113469, retry, true))
        }
        if (!pastBoard.value.items.isEmpty()) {
            column.item("history-title", content = `ComposableSingletons$MeetingScreensKt`.`lambda$257288411`)
            val items = pastBoard.value.items
            val keys = AlbumListKeys(WeChatLambda1(3), items, 6)
            val types = OrgTreeTypes(items, 1)
            // classId 0 picks the meeting-row branch of MeetingsItemContent, which draws each row
            // with historyNowMs.
            val rows = MeetingsItemContent(items, historyNowMs, onOpenHistory, 0)
            column.items(items.size, keys, types, ComposableLambdaImpl(-632812321, rows, true))
            val more = PdfMoreItem(28, board, pastBoard)
            column.item("history-more", content = ComposableLambdaImpl(1603685202, more, true))
        } else if (!pastBoard.value.loaded && !pastBoard.value.failed) {
            // Shown only while history has no rows and is neither loaded nor failed. A failed,
            // empty history gets the retry item above instead.
            column.item("history-loading", content = `ComposableSingletons$MeetingScreensKt`.`lambda$529809028`)
        }
        return Unit
    }
}
