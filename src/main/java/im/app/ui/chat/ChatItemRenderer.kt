/*
 * Picks the TimelineItem at the given index and composes the widget for its subtype. The caller
 * owns all screen state and passes it in as MutableState holders, which this function reads or
 * writes directly. Reading a holder's value here subscribes this item to it, so any change to that
 * state recomposes the item. Gap loading is handed to vm.loadGap, while gapLoading only marks
 * which gaps, by fromSeq, are shown as loading. Bubbles forward plain snapshots of read-only state
 * and pass writable holders through to MessageBubble unchanged.
 */
package im.app.ui.chat

import im.core.model.ReactionCount
import im.core.model.WorkbenchApp
import im.app.ui.media.FilePreviewArgs
import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import im.app.AccountSession
import im.app.ui.assistant.AssistantNav
import im.app.ui.components.TimeChip
import im.app.ui.drive.DriveNav
import im.app.ui.meeting.MeetingEntry
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.presentation.NameResolver
import im.core.presentation.OrgTree
import im.core.presentation.SummaryFormatter
import im.core.presentation.TimelineItem
import im.core.protocol.ProtocolJson

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Renders one timeline entry: a time chip, a gap divider, a centered notice line
 *  (system event or revoke text), or a selectable message bubble followed by its
 *  reaction chips. */
@Composable
internal fun LazyItemScope.ChatItemRenderer(
    items: List<TimelineItem>,
    index: Int,
    topSeparatorKey: String?,
    vm: ChatViewModel,
    displayNames: NameResolver,
    gapLoading: Set<Long>,
    canReact: Boolean,
    onShowReactions: (Long) -> Unit,
    selecting: MutableState<Boolean>,
    selected: MutableState<List<String>>,
    pagePx: Int,
    listState: LazyListState,
    openProfile: (Long) -> Unit,
    openImage: (String) -> Unit,
    filePreview: ((FilePreviewArgs) -> Unit)?,
    chatRecordNav: ChatRecordNav?,
    openLocation: (Message) -> Unit,
    account: AccountSession,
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
    systemBots: Set<Long>,
    quotedFromDb: Map<Long, Message>,
    cardPending: Set<String>,
    lastLocateAt: MutableState<Long>,
    driveOn: Boolean,
    playing: Long?,
    transcribing: Set<Long>,
    reactions: Map<Long, List<ReactionCount>>,
    onShowFullText: (Message) -> Unit,
    stickToBottom: MutableState<Boolean>,
    shownKeys: LinkedHashSet<String>,
    onForward: (Message) -> Unit,
    onRemind: (Message) -> Unit,
    onDelete: (Message) -> Unit,
) {
    // Indexing throws if index is out of range, so the caller must pass an index from this same
    // list.
    val item = items[index]
    // A separator that follows a gap gets GAP_NEXT_TOP. The one whose key equals topSeparatorKey
    // gets no top padding, so it sits flush at the top. Every other separator gets TIME_CHIP_TOP.
    when (item) {
        is TimelineItem.Separator -> TimeChip(
            text = item.text,
            modifier = Modifier.padding(
                top = if (item.afterGap) GAP_NEXT_TOP.dp else if (item.key == topSeparatorKey) 0.dp else TIME_CHIP_TOP.dp,
                bottom = TIME_CHIP_BOTTOM.dp,
            ),
        )
        is TimelineItem.Gap -> {
            // The divider is told whether its key is topSeparatorKey, and whether this gap's
            // fromSeq is currently in gapLoading. Its action asks the view model to load this gap.
            GapDivider(item, item.key == topSeparatorKey, item.gap.fromSeq in gapLoading) { vm.loadGap(item.gap) }
        }
        is TimelineItem.Notice -> CenterText(
            remember(item.message.content, item.message.senderId, item.revokedBy, displayNames) {
                // The text is recomputed only when content, sender, revoker or displayNames
                // changes. vm.selfId and the view model's resolvers are not keys, so a change to
                // them alone reuses the cached string.
                val m = item.message
                // Only type "system" goes through OrgTree, and every other notice is rendered as
                // revoke text. For example, with senderId 7, a revokedBy of 0 passes 7 as both
                // revoker and sender, while a revokedBy of 9 passes 9 and 7.
                if (m.type == "system") OrgTree.render(
                    // A payload that isn't a JSON object renders as an empty object.
                    runCatching { ProtocolJson.parseToJsonElement(m.content) }.getOrNull() as? JsonObject ?: JsonObject(emptyMap()),
                    vm.selfId, vm.realNameResolver, vm::tenantNameOf,
                )
                // A revokedBy of 0 means the sender revoked it.
                else SummaryFormatter.revokeText(
                    item.revokedBy.takeIf { it != 0L } ?: m.senderId, vm.selfId, vm.nameResolver, m.senderId,
                )
            },
            modifier = Modifier.padding(top = 12.dp),
        )
        is TimelineItem.Bubble -> Column {
            // Selection is keyed by the item key and toggled by membership. With [a, b] selected,
            // tapping b leaves [a], and tapping c gives [a, b, c], so the list keeps tap order.
            SelectableRow(
                enabled = selecting.value,
                checked = item.key in selected.value,
                onToggle = {
                    val id = item.key
                    selected.value = if (id in selected.value) selected.value - id else selected.value + id
                },
            ) {
                // Read-only state is unwrapped to its current value here. Holders such as
                // cardPending, flashSeq, stickToBottom, forwarding and confirmDeleteOne go through
                // as MutableState so the bubble can write them.
                MessageBubble(
                    item, vm, displayNames, canReact, pagePx, listState, openProfile, openImage, filePreview,
                    chatRecordNav, openLocation, account, driveNav, scope, assistantNav, onQuote, openFile, startCall,
                    context, openApp, meetingEntry, onJumpConsumed, openWeb, storageGate, openCard, apps, appOfBot, ui,
                    systemBots, quotedFromDb, cardPending, lastLocateAt, driveOn, playing, transcribing, reactions,
                    onShowFullText, stickToBottom, shownKeys, onForward, onRemind, onDelete, selecting, selected,
                )
            }
            // Messages in any status other than NORMAL show no reaction row.
            if (item.message.status == MessageStatus.NORMAL) {
                // Reactions are looked up by msgSeq, and a missing entry shows as an empty list.
                // When canReact is false, onPicked is null. onWho always stores this message's seq
                // in reactionWho.
                ReactionChips(
                    reactions = reactions[item.message.msgSeq] ?: emptyList(),
                    align = if (item.mine) FooterAlign.END else FooterAlign.START,
                    onPicked = if (canReact) { { emoji -> vm.toggleReaction(item.message, emoji) } } else null,
                    onWho = { onShowReactions(item.message.msgSeq) },
                )
            }
        }
    }
}
