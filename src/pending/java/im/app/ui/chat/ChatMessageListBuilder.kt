/*
 * Builds the chat message list inside a LazyListScope. Every feed item becomes one lazy row,
 * followed by at most one status row for older history: a loading row, a retry row after a failed
 * load, or a label once retained history is used up. The instance is itself the list-content
 * lambda, so it runs wherever a LazyListScope block is expected. All per-row state and callbacks
 * go unchanged to ChatScreenItems3, which renders each row. This class only chooses sizes, keys,
 * content types and the trailing status row.
 */
package im.app.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import im.app.AccountSession
import im.app.call.CallControlsLambda3
import im.app.ui.assistant.AssistantNav
import im.app.ui.components.RetainedHistoryLabel
import im.app.ui.drive.DriveNav
import im.app.ui.meeting.MeetingEntry
import im.app.ui.theme.ImColors
import im.core.model.Message
import im.core.presentation.HistoryTopRow
import im.core.presentation.LocateRetry
import im.core.presentation.NameResolver
import im.core.sync.LoadOlderResult
import kotlinx.coroutines.CoroutineScope

class ChatMessageListBuilder(
    private val items: List<FeedItem>,
    private val text: String,
    private val viewModel: ChatViewModel,
    private val nameResolver: NameResolver,
    private val selection: MutableState<Message?>,
    private val enabled: Boolean,
    private val editing: MutableState<MessageEditTarget?>,
    private val draft: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
    private val position: Int,
    private val listState: LazyListState,
    private val onOpen: (Long) -> Unit,
    private val onLongPress: (ContextMenuTarget) -> Unit,
    private val onSelect: (Long) -> Unit,
    private val recordNav: ChatRecordNav,
    private val onBack: () -> Unit,
    private val session: AccountSession,
    private val driveNav: DriveNav,
    private val scope: CoroutineScope,
    private val assistantNav: AssistantNav,
    private val onCopy: (String) -> Unit,
    private val onForward: (Long) -> Unit,
    private val onAction: (Message, MessageRender, CardAction?) -> Unit,
    private val context: Context,
    private val onReact: (Message, String) -> Unit,
    private val meetingEntry: MeetingEntry,
    private val onClose: () -> Unit,
    private val onImage: (String) -> Unit,
    private val onFile: (String) -> Unit,
    private val onVideo: (String) -> Unit,
    private val menuState: MutableState<ContextMenuTarget?>,
    private val onSticker: (String) -> Unit,
    private val chatUiState: MutableState<ChatUi>,
    private val scrollState: MutableState<Boolean>,
    private val pinState: MutableState<Long?>,
    private val muteState: MutableState<Boolean>,
    private val readState: MutableState<ReadStatusTarget?>,
    private val typingState: MutableState<Boolean>,
    private val hintState: MutableState<String>,
    private val mentionState: MutableState<Boolean>,
    private val searchState: MutableState<Boolean>,
    private val replyState: MutableState<Message?>,
    private val forwardState: MutableState<Message?>,
    private val selectedIds: Set<Long>,
    private val highlightState: MutableState<Long?>,
    private val anchorState: MutableState<Long?>,
    private val blinkState: MutableState<Long?>,
    private val pendingState: MutableState<Long?>,
    private val loadingOlder: MutableState<Boolean>,
    private val loadOlderState: MutableState<LoadOlderResult?>,
    private val locateRetry: LocateRetry,
    private val retryState: MutableState<CardAction?>,
    private val colors: ImColors,
) : Function1<LazyListScope, Unit> {
    // Feed items are added first, so the history status row always follows the last feed item.
    override fun invoke(listScope: LazyListScope) {
        val keySelector = ChatFeedItemSelector(4)
        val contentTypeSelector = ChatFeedItemSelector(5)

        val size = items.size
        // Key and content type are computed per index by ChatItemsDefault2 over the same items
        // list that gives size, so all three must see the same list snapshot.
        val itemKey = ChatItemsDefault2(keySelector, items, 17)
        val itemContentType = ChatItemsDefault2(contentTypeSelector, items, 18)
        val itemContent = ComposableLambdaImpl(-632812321, ChatScreenItems3(
            items, text, viewModel, nameResolver,
            selection, enabled, editing, draft,
            sendingState, position, listState, onOpen,
            onLongPress, onSelect, recordNav, onBack,
            session, driveNav, scope, assistantNav,
            onCopy, onForward, onAction, context,
            onReact, meetingEntry, onClose, onImage,
            onFile, onVideo, menuState, onSticker,
            chatUiState, scrollState, pinState,
            muteState, readState, typingState,
            hintState, mentionState, searchState,
            replyState, forwardState, selectedIds,
            highlightState, anchorState, blinkState,
            pendingState,
        ), true)
        listScope.items(size, itemKey, itemContentType, itemContent)
        val loading = loadingOlder.value
        val failed = loadOlderState.value is LoadOlderResult.Failed
        val moreLocal = chatUiState.value.moreLocal
        val conv = chatUiState.value.conv
        // Older history still exists on the server below the loaded range.
        val hasMoreRemote = conv != null && conv.hasMoreHistory && conv.minSeq > conv.historyFloor
        val retainedConv = chatUiState.value.conv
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
            1 -> listScope.item(key="older-loading", contentType="older-loading", content=ChatScreenSingletons.olderLoadingContent)
            2 -> {
                // The failed row's content gets locateRetry, retryState and viewModel. Unlike the
                // loading row, it sets no contentType.
                listScope.item(key="older-failed", content=ComposableLambdaImpl(-2047742889, CallControlsLambda3(locateRetry, retryState, viewModel, 3), true))
                return
            }
            3 -> listScope.item(key="older-retained", content=ComposableLambdaImpl(-2016183272, RetainedHistoryLabel(1, colors), true))
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
