/*
 * Builds the content of one chat timeline row from a Bubble and the screen-wide MutableState
 * holders passed into the constructor. Content reads those holders, derives display flags, a
 * one-line quote summary and the pending card keys, then passes them with memoized callbacks to
 * MessageRow. Data flows one way into the row, and user actions go back through ChatViewModel
 * methods. Some of those methods receive holders directly, so they can write forwarding,
 * selection, deletion and scroll state. Reading holder.value during composition makes the row
 * recompose when a holder changes, and the remember keys decide when derived values and lambdas
 * are rebuilt.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import im.app.AccountSession
import im.app.ui.assistant.AssistantNav
import im.app.ui.drive.DriveNav
import im.app.ui.meeting.MeetingEntry
import im.app.ui.media.FilePreviewArgs
import im.core.model.ReactionCount
import im.core.presentation.CalendarPrefill
import im.core.presentation.CardButton
import im.core.presentation.MenuAction
import im.core.presentation.Place
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.WorkbenchApp
import im.core.presentation.GroupPermissionsOf
import im.core.presentation.NameResolver
import im.core.presentation.SummaryFormatter
import im.core.presentation.TimelineItem.Bubble
import im.core.protocol.CardContent
import im.core.protocol.ProtocolJson
import kotlinx.coroutines.CoroutineScope

/**
 * Holds what one row needs for a composition: callbacks, the session and shared state holders. The
 * class body only reads the holders' values and never assigns them; writes happen inside the
 * ChatViewModel calls that receive them.
 */
internal class MessageRowContent(
    private val item: Bubble,
    private val vm: ChatViewModel,
    private val displayNames: NameResolver,
    private val canReact: Boolean,
    private val pagePx: Int,
    private val listState: LazyListState,
    private val openProfile: (Long) -> Unit,
    private val openImage: (Long) -> Unit,
    private val filePreview: (FilePreviewArgs) -> Unit,
    private val chatRecordNav: ChatRecordNav?,
    private val viewLocation: () -> Unit,
    private val account: AccountSession,
    private val driveNav: DriveNav?,
    private val scope: CoroutineScope,
    private val assistantNav: AssistantNav?,
    private val openCalendarEvent: (Long) -> Unit,
    private val openFeedback: (Long) -> Unit,
    private val startCall: (Long?, Long?, String) -> Unit,
    private val context: android.content.Context,
    private val openApp: (Long, String) -> Unit,
    private val meetingEntry: MeetingEntry,
    private val openAccountInvites: () -> Unit,
    private val openWeb: (String) -> Unit,
    private val storageGate: (() -> Unit) -> Unit,
    private val openCalendarDraft: (CalendarPrefill) -> Unit,
    private val apps: List<WorkbenchApp>,
    private val cardForwardable: (Message) -> Boolean,
    private val ui: ChatUi,
    private val systemBots: Set<Long>,
    private val quotedFromDb: Map<Long, Message>,
    private val cardPending: Set<String>,
    private val flashSeq: Long,
    private val driveOn: Boolean,
    private val playingId: Long?,
    private val transcribingIds: Set<Long>,
    private val reactions: Map<Long, List<ReactionCount>>,
    private val fullTextDelegate: androidx.compose.runtime.MutableState<Message?>,
    private val stickToBottomDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val driveCardBusy: MutableSet<Long>,
    private val viewingPlaceDelegate: androidx.compose.runtime.MutableState<Place?>,
    private val forwardingDelegate: androidx.compose.runtime.MutableState<List<Message>?>,
    private val remindForDelegate: androidx.compose.runtime.MutableState<Message?>,
    private val selectingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedDelegate: androidx.compose.runtime.MutableState<List<String>>,
    private val confirmDeleteOneDelegate: androidx.compose.runtime.MutableState<Message?>,
) {
    @Composable
    fun Content() {
        val m = item.message
        val mid = m.localId
        // Despite its name, cardIds holds the Boolean result of cardForwardable, recomputed only
        // when the message content or the app list changes.
        val cardIds = run {
            remember(
                m.content,
                apps,
            ) { cardForwardable(m) }
        }
        val useBot = run { ui.botChannel }
        // True only for card messages from system bots inside the bot channel. This flag gates h2
        // and is also passed to openContent.
        val hitGuardRailOnly =
            useBot && m.type == "card" && m.senderId in systemBots
        // Workbench app that a card message outside the bot channel belongs to.
        val card = remember(
            m.content,
            m.type,
            apps,
            useBot,
        ) {
            // In the bot channel, and for non-card messages, no workbench app is looked up at all.
            if (useBot || m.type != "card") {
                return@remember null
            }
            // Malformed JSON, a failed card parse or an appId with no matching app all yield null
            // instead of throwing during composition.
            runCatching { CardContent.parse(ProtocolJson.parseToJsonElement(m.content)) }
                .getOrNull()
                ?.let { content -> apps.firstOrNull { it.appId == content.appId } }
        }
        val groupMs = run { ui.group }
        val members = run { ui.members }
        // Whether the current user outranks the sender: role 2 over roles below 2, role 3 over all but role 3.
        val joined = remember(
            groupMs,
            members,
            run { ui.conv?.isMember },
            m.senderId,
        ) {
            val g = ui
            val gp = g.group
            // Outranking applies only inside a loaded group the user still belongs to; any other
            // case yields false.
            if (gp == null || !g.isGroup || g.conv?.isMember != true) {
                return@remember false
            }
            val me = vm.selfId
            val t = m.senderId
            // Own messages and a sender id of 0 can never be outranked.
            if (t == me || t == 0L) {
                return@remember false
            }
            // The self role comes from GroupPermissionsOf, and a self absent from members is
            // passed role 0.
            val meRole = GroupPermissionsOf.of(
                gp,
                me,
                true,
                members.firstOrNull { it.userId == me }?.role ?: 0,
            ).selfRole
            val targetRole = members.firstOrNull { it.userId == t }?.role ?: 0
            // Example: meRole 3 with a sender of role 2 gives true, while meRole 2 with a sender
            // of role 2 gives false.
            when (meRole) {
                2 -> targetRole < 2
                3 -> targetRole != 3
                else -> false
            }
        }
        val typedReplyId = m.replyToSeq
        // A replyToSeq of 0 or less means the message is not a reply, so replyId is null.
        val replyId = run { typedReplyId.takeIf { it > 0L } }
        val localQuoted = replyId?.let { id -> vm.bySeq()[id] }
        // The database cache is consulted only when the in-memory lookup by sequence misses.
        val dbQuoted = if (replyId != null && localQuoted == null) quotedFromDb[replyId] else null

        replyId?.let { id ->
            if (localQuoted == null && dbQuoted == null) {
                // LaunchedEffect is keyed on the id, so the load is requested once rather than on
                // every recomposition. When the result lands in the database map, the row
                // recomposes and the quote fills in.
                LaunchedEffect(id) { vm.requestMessage(id) }
            }
        }
        val quoted = remember(
            typedReplyId,
            localQuoted ?: dbQuoted,
            displayNames,
        ) {
            val rid = replyId
            val message = localQuoted ?: dbQuoted
            // Branch order matters. A reply whose target is still missing shows the placeholder,
            // and void messages show the same placeholder. Revoked messages get their own text,
            // and only a present, live message is summarized.
            when {
                rid != null && message == null -> "引用的消息"

                message == null -> null

                message.status == MessageStatus.VOID || message.type == "void" -> "引用的消息"

                message.status == MessageStatus.REVOKED -> run { "引用的消息已撤回" }

                else -> {
                    val text = SummaryFormatter.messageSummary(
                        message,
                        false,
                        vm.selfId,
                        vm.nameResolver,
                    ).replace('\n', ' ')
                    // An empty summary falls back to the placeholder. Otherwise the sender name is
                    // joined to the text with a full-width colon.
                    if (text.isEmpty()) {
                        "引用的消息"
                    } else {
                        val sender = vm.nameResolver.name(message.senderId)
                        "$sender：$text"
                    }
                }
            }
        }
        // Pending card actions are stored as "localId:key".
        val mine = remember(
            cardPending,
            mid,
        ) {
            // Example: mid 42 with pending {"42:ok", "421:x"} gives the prefix "42:", so only "ok"
            // survives. The trailing colon keeps id 421 from matching.
            val prefix = "$mid:"
            cardPending
                .filter { it.startsWith(prefix) }
                .map { it.removePrefix(prefix) }
                .toSet()
        }
        val j = run { flashSeq }
        // The j > 0 check means the default sequence 0 never flashes a message whose msgSeq is
        // also 0.
        val flashed = m.msgSeq == j && j > 0L
        val sender = m.senderId
        val senderBot = sender in ui.bots
        val useBot2 = run { ui.botChannel }
        // senderBot and isBotAvatar use the same test, while senderPinnedBot additionally requires
        // the bot channel.
        val senderPinnedBot = useBot2 && sender in ui.bots
        val isBotAvatar = sender in ui.bots
        val hiddenAvatar = run { driveOn }
        // h2 marks bot-channel cards that did not come from a system bot.
        val h2 = ui.botChannel && m.type == "card" && !hitGuardRailOnly
        val gh = displayNames.name(sender)
        val gw = vm.realNameResolver.name(sender)
        val expanded = mid in vm.expandedTexts
        val j2 = run { playingId }
        val playing = j2 != null && j2 == mid
        val transcribing = mid in transcribingIds
        val prog = vm.account.videos.progress
        // The mention callback exists only for other people's messages in groups, and null tells
        // the row to offer no mention.
        val e = if (ui.isGroup && !item.mine) {
            remember(vm, item) { { vm.mentionFromBubble(item) } }
        } else {
            null
        }
        val du = reactions[m.msgSeq].orEmpty()
        // When reactions are not allowed, k is null instead of a toggle.
        val k = if (canReact) {
            remember(vm, item) { { emoji: String -> vm.toggleReaction(item.message, emoji) } }
        } else {
            null
        }
        // l answers whether a card action key is pending for this message and is rebuilt only when
        // mine changes.
        val l = remember(mine) { { key: String -> key in mine } }
        // p1 forwards an expand or collapse with the expanded and collapsed heights to
        // watchBubble, together with the full-text and stick-to-bottom holders that it may update.
        val p1 = remember(pagePx, m, listState, vm) {
            { expand: Boolean, heightPx: Int, collapsedPx: Int ->
                vm.watchBubble(m, pagePx, listState, fullTextDelegate, stickToBottomDelegate, expand, heightPx, collapsedPx)
            }
        }
        val q = remember(openProfile, item) { { openProfile(item.message.senderId) } }
        val retry = remember(vm, item) { { vm.retrySend(item) } }
        // s opens the message's content through openContent, using the navigation callbacks, the
        // busy drive cards and the place holder.
        val s = remember(m, openImage, filePreview, vm, chatRecordNav, viewLocation, account, driveNav, scope, hitGuardRailOnly, assistantNav, openCalendarEvent, openFeedback, startCall) {
            { vm.openContent(m, openImage, filePreview, chatRecordNav, driveNav, driveCardBusy, hitGuardRailOnly, assistantNav, startCall, viewLocation, viewingPlaceDelegate, scope, openCalendarEvent, openFeedback) }
        }
        val t = remember(vm, context, openApp, item, meetingEntry, openAccountInvites, assistantNav) {
            { button: CardButton -> vm.openBotCard(context, openApp, item, meetingEntry, openAccountInvites, assistantNav, button) }
        }
        // v passes a menu action to onAction, along with the forwarding, remind, selection and
        // delete-confirmation holders.
        val v = remember(vm, item, context, storageGate, driveNav, openCalendarDraft) {
            { action: MenuAction -> vm.onAction(context, item, storageGate, openCalendarDraft, forwardingDelegate, driveNav, remindForDelegate, selectingDelegate, selectedDelegate, confirmDeleteOneDelegate, action) }
        }
        // w copies or forwards the part of the text the user selected.
        val w = remember(context, item, vm) {
            { action: MenuAction, text: String -> vm.forwardSelection(context, item, forwardingDelegate, action, text) }
        }
        // Arguments are positional, and many share a type (Booleans, nullable lambdas), so
        // reordering them here can compile while silently swapping behavior.
        MessageRow(item,flashed,senderBot,senderPinnedBot,isBotAvatar,joined,hiddenAvatar,cardIds,card,hitGuardRailOnly,h2,l,vm.selfId,gh,gw,quoted,expanded,p1,playing,transcribing,prog,q,e,retry,s,t,openWeb,v,w,du,k,)
    }
}
