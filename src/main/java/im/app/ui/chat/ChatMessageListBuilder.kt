/*
 * Builds the chat message list inside a LazyListScope. Every feed item becomes one lazy row,
 * followed by at most one status row for older history: a loading row, a retry row after a failed
 * load, or a label once retained history is used up. The instance is itself the list-content
 * lambda, so it runs wherever a LazyListScope block is expected. All per-row state and callbacks
 * go unchanged to ChatItemRenderer, which renders each row. This class only chooses sizes, keys,
 * content types and the trailing status row.
 */
package im.app.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.AccountSession
import im.app.ui.assistant.AssistantNav
import im.app.ui.drive.DriveNav
import im.app.ui.media.FilePreviewArgs
import im.app.ui.meeting.MeetingEntry
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.Message
import im.core.model.ReactionCount
import im.core.model.WorkbenchApp
import im.core.presentation.HistoryTopRow
import im.core.presentation.LocateRetry
import im.core.presentation.NameResolver
import im.core.presentation.TimelineItem
import im.core.sync.LoadOlderResult
import kotlinx.coroutines.CoroutineScope

/** Fills the chat list: one row per timeline item, newest first, then the older-history row. */
internal fun LazyListScope.timelineItems(
    items: List<TimelineItem>,
    headKey: String?,
    vm: ChatViewModel,
    resolver: NameResolver,
    gapLoading: Set<Long>,
    isMember: Boolean,
    onShowReactions: (Long) -> Unit,
    selecting: MutableState<Boolean>,
    selected: MutableState<List<String>>,
    preloadPx: Int,
    listState: LazyListState,
    openProfile: (Long) -> Unit,
    openImage: (String) -> Unit,
    filePreview: ((FilePreviewArgs) -> Unit)?,
    recordNav: ChatRecordNav?,
    openLocation: (Message) -> Unit,
    session: AccountSession,
    driveNav: DriveNav?,
    scope: CoroutineScope,
    assistantNav: AssistantNav?,
    onQuote: ((Message) -> Unit)?,
    openFile: ((Message) -> Unit)?,
    startCall: (Long?, Long?, String) -> Unit,
    context: Context,
    openApp: (WorkbenchApp, String) -> Unit,
    meetingEntry: MeetingEntry,
    onJumpConsumed: (() -> Unit)?,
    openWeb: (String) -> Unit,
    storageGate: (() -> Unit) -> Unit,
    openCard: ((Message) -> Unit)?,
    apps: List<WorkbenchApp>,
    appOfBot: (Long) -> WorkbenchApp?,
    ui: ChatUi,
    systemBotIds: Set<Long>,
    quotedFromDb: Map<Long, Message>,
    cardPending: Set<String>,
    lastLocateAt: MutableState<Long>,
    driveEnabled: Boolean,
    playing: Long?,
    transcribing: Set<Long>,
    reactions: Map<Long, List<ReactionCount>>,
    onShowFullText: (Message) -> Unit,
    atBottom: MutableState<Boolean>,
    shownKeys: LinkedHashSet<String>,
    onForward: (Message) -> Unit,
    onRemind: (Message) -> Unit,
    onDelete: (Message) -> Unit,
    olderLoading: Boolean,
    olderState: LoadOlderResult?,
    retry: LocateRetry,
    retryCount: MutableState<Int>,
    colors: ImColors,
) = ChatMessageListBuilder(
    items, headKey, vm, resolver, gapLoading, isMember, onShowReactions, selecting, selected, preloadPx, listState,
    openProfile, openImage, filePreview, recordNav, openLocation, session, driveNav, scope, assistantNav, onQuote,
    openFile, startCall, context, openApp, meetingEntry, onJumpConsumed, openWeb, storageGate, openCard, apps, appOfBot,
    ui, systemBotIds, quotedFromDb, cardPending, lastLocateAt, driveEnabled, playing, transcribing, reactions,
    onShowFullText, atBottom, shownKeys, onForward, onRemind, onDelete, olderLoading, olderState, retry, retryCount,
    colors,
).invoke(this)

class ChatMessageListBuilder(
    private val items: List<TimelineItem>,
    private val headKey: String?,
    private val viewModel: ChatViewModel,
    private val nameResolver: NameResolver,
    private val gapLoading: Set<Long>,
    private val isMember: Boolean,
    private val onShowReactions: (Long) -> Unit,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<List<String>>,
    private val preloadPx: Int,
    private val listState: LazyListState,
    private val openProfile: (Long) -> Unit,
    private val openImage: (String) -> Unit,
    private val filePreview: ((FilePreviewArgs) -> Unit)?,
    private val recordNav: ChatRecordNav?,
    private val openLocation: (Message) -> Unit,
    private val session: AccountSession,
    private val driveNav: DriveNav?,
    private val scope: CoroutineScope,
    private val assistantNav: AssistantNav?,
    private val onQuote: ((Message) -> Unit)?,
    private val openFile: ((Message) -> Unit)?,
    private val startCall: (Long?, Long?, String) -> Unit,
    private val context: Context,
    private val openApp: (WorkbenchApp, String) -> Unit,
    private val meetingEntry: MeetingEntry,
    private val onJumpConsumed: (() -> Unit)?,
    private val openWeb: (String) -> Unit,
    private val storageGate: (() -> Unit) -> Unit,
    private val openCard: ((Message) -> Unit)?,
    private val apps: List<WorkbenchApp>,
    private val appOfBot: (Long) -> WorkbenchApp?,
    private val ui: ChatUi,
    private val systemBotIds: Set<Long>,
    private val quotedFromDb: Map<Long, Message>,
    private val cardPending: Set<String>,
    private val lastLocateAt: MutableState<Long>,
    private val driveEnabled: Boolean,
    private val playing: Long?,
    private val transcribing: Set<Long>,
    private val reactions: Map<Long, List<ReactionCount>>,
    private val onShowFullText: (Message) -> Unit,
    private val atBottom: MutableState<Boolean>,
    private val shownKeys: LinkedHashSet<String>,
    private val onForward: (Message) -> Unit,
    private val onRemind: (Message) -> Unit,
    private val onDelete: (Message) -> Unit,
    private val olderLoading: Boolean,
    private val olderState: LoadOlderResult?,
    private val locateRetry: LocateRetry,
    private val retryCount: MutableState<Int>,
    private val colors: ImColors,
) : Function1<LazyListScope, Unit> {
    // Feed items are added first, so the history status row always follows the last feed item.
    override fun invoke(listScope: LazyListScope) {
        val size = items.size
        // Key and content type are computed per index over the same items list that gives size,
        // so all three see the same list snapshot.
        listScope.items(size, { index -> items[index].key }, { index -> items[index]::class.simpleName }) { index ->
            ChatItemRenderer(
                items, index, headKey, viewModel, nameResolver, gapLoading, isMember, onShowReactions, selecting,
                selected, preloadPx, listState, openProfile, openImage, filePreview, recordNav, openLocation, session,
                driveNav, scope, assistantNav, onQuote, openFile, startCall, context, openApp, meetingEntry,
                onJumpConsumed, openWeb, storageGate, openCard, apps, appOfBot, ui, systemBotIds, quotedFromDb,
                cardPending, lastLocateAt, driveEnabled, playing, transcribing, reactions, onShowFullText, atBottom,
                shownKeys, onForward, onRemind, onDelete,
            )
        }
        val loading = olderLoading
        val failed = olderState is LoadOlderResult.Failed
        val moreLocal = ui.moreLocal
        val conv = ui.conv
        // Older history still exists on the server below the loaded range.
        val hasMoreRemote = conv != null && conv.hasMoreHistory && conv.minSeq > conv.historyFloor
        val retainedConv = ui.conv
        // Everything kept by the retention window is already loaded.
        val retainedReached = retainedConv != null && retainedConv.retainedFromSeq > 0L && retainedConv.minSeq <= retainedConv.historyFloor
        // Loading wins over failure, and failure wins over exhaustion. For example, with nothing
        // loading, no Failed result, moreLocal false, and a conv whose minSeq 100 equals
        // historyFloor 100, hasMoreRemote is false. If retainedFromSeq is 50, retainedReached is
        // true and RETAINED is chosen; with retainedFromSeq 0 the result is NONE. When more
        // history exists but nothing is loading, the row still reads LOADING.
        val row = if (loading) {
            HistoryTopRow.LOADING
        } else if (failed) {
            HistoryTopRow.FAILED
        } else if (!moreLocal && !hasMoreRemote) {
            if (retainedReached) HistoryTopRow.RETAINED else HistoryTopRow.NONE
        } else {
            HistoryTopRow.LOADING
        }
        // The branch is picked by ordinal, so reordering HistoryTopRow's constants changes which
        // row appears; ordinal 0 adds no row at all.
        when(row.ordinal) {
            0 -> return
            1 -> listScope.item(key="older-loading", contentType="older-loading", content=historyLoadingRow)
            2 -> {
                // A locate that failed on the network is retried by bumping retryCount; otherwise
                // the older page is loaded again. Unlike the loading row, it sets no contentType.
                listScope.item(key="older-failed") {
                    HistoryRetryPill {
                        val pending = locateRetry.pending
                        locateRetry.pending = false
                        if (pending) retryCount.value += 1 else viewModel.loadOlder()
                    }
                }
                return
            }
            3 -> listScope.item(key="older-retained") {
                Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                    Text("更早的消息已超过保留期", color = colors.text3, style = ImType.note)
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
