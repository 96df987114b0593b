/*
 * Turns a user's choice on a chat bubble, or a tap on a card-message button, into an effect. Each
 * handler is a function object called with one action. It either writes a Compose MutableState
 * that the screen reads (forward list, reminder target, selection, delete confirmation), calls a
 * supplied callback such as the calendar draft or folder picker, or launches a coroutine on the
 * view-model, account or given scope. Repeat taps are filtered by in-flight sets that are checked
 * and filled before launching, and no handler waits for the work it starts.
 */
package im.app.ui.chat

import android.content.ActivityNotFoundException
import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope

import im.app.AccountSession
import im.app.AppAccess
import im.app.ImApplication
import im.app.ui.assistant.AssistantNav
import im.app.ui.components.Toasts
import im.app.ui.components.start
import im.app.ui.drive.DriveNav
import im.app.ui.meeting.MeetingEntry
import im.core.model.CalendarLocation
import im.core.model.Message
import im.core.presentation.CalendarFromMessage
import im.core.presentation.CalendarPrefill
import im.core.presentation.CardButton
import im.core.presentation.CardUi
import im.core.presentation.InFlightKeys
import im.core.presentation.Markdown
import im.core.presentation.MenuAction
import im.core.presentation.OrgTree
import im.core.presentation.Stickers
import im.core.presentation.SummaryFormatter
import im.core.presentation.TimelineItem
import im.core.protocol.CardNative
import im.core.protocol.FileContent
import im.core.protocol.ImageContent
import im.core.protocol.LocationContent
import im.core.protocol.ProtocolException
import im.core.protocol.ProtocolJson
import im.core.protocol.TextContent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles the context-menu actions on a chat bubble.
 */
class BubbleMenuHandler(
    private val vm: ChatViewModel,
    private val item: TimelineItem.Bubble,
    private val context: Context,
    private val storageGate: (() -> Unit) -> Unit,
    private val openCalendarDraft: (CalendarPrefill) -> Unit,
    private val forwardingDelegate: MutableState<List<Message>?>,
    private val driveNav: DriveNav?,
    private val remindForDelegate: MutableState<Message?>,
    private val selectingDelegate: MutableState<Boolean>,
    private val selectedDelegate: MutableState<List<String>>,
    private val confirmDeleteOneDelegate: MutableState<Message?>,
) : (MenuAction) -> Unit {
    /**
     * Every branch reads item.message itself. An early return only skips that branch's action, and
     * actions with no branch fall to else and do nothing.
     */
    override operator fun invoke(action: MenuAction) {
        when (action) {
            MenuAction.NOTES -> {
                val m = item.message
                // nothing to do when the transcript is already shown or is being made
                if (!OrgTree.transcribable(m) || (m.transcript != null && (m.localFlags and 2) == 0) || m.localId in vm.transcribing.value) return
                // A message that passes the guard while already holding a transcript is
                // transcribed again on the account scope and is not added to transcribing.
                // Otherwise its localId is added before launch, so a second tap is rejected by the
                // guard above.
                if (m.transcript != null) {
                    vm.account.scope.launch { vm.transcribe(m) }
                } else {
                    vm.transcribing.value = vm.transcribing.value + m.localId
                    vm.viewModelScope.launch { vm.transcribe(m) }
                }
            }

            MenuAction.HIDE_TEXT -> vm.account.scope.launch { vm.hideTranscript(item.message) }

            // If the content does not parse as text content, the failure is swallowed and an empty
            // string is copied.
            MenuAction.COPY -> copy(
                context,
                runCatching { TextContent.parse(ProtocolJson.parseToJsonElement(item.message.content)).text }.getOrDefault(""),
            )

            // storageGate receives the save as a callback and decides when, or whether, to run it.
            MenuAction.DOWNLOAD -> storageGate { vm.saveToDevice(item) }

            MenuAction.FORWARD -> forwardingDelegate.value = listOf(item.message)

            MenuAction.STAR -> vm.favorite(0, listOf(item.message))

            // Files and images are saved to a drive folder picked by the user.
            MenuAction.SAVE -> {
                val m = item.message
                // Any parse failure yields null, and so does a file or image with an empty url; in
                // those cases the action does nothing.
                val target: Pair<String, String>? = runCatching {
                    val c = ProtocolJson.parseToJsonElement(m.content)
                    when (m.type) {
                        "file" -> {
                            val p = runCatching { FileContent.parse(c) }.getOrNull()?.takeIf { it.url.isNotEmpty() }
                            p?.let { it.url to it.name.ifEmpty { "文件" } }
                        }
                        "image" -> {
                            val p = runCatching { ImageContent.parse(c) }.getOrNull()?.takeIf { it.url.isNotEmpty() }
                            p?.let {
                                // For example, a url ending in photo.PNG gives png. With no dot
                                // after the last slash, the default jpg is used. A suffix such as
                                // jpeg?x=1 is longer than five characters, so it also falls back
                                // to jpg.
                                val ext = it.url.substringAfterLast('/').substringAfterLast('.', "jpg").lowercase()
                                val ok = ext.takeIf { it.length in 2..5 } ?: "jpg"
                                it.url to "图片_${m.msgSeq}.$ok"
                            }
                        }
                        else -> null
                    }
                }.getOrNull()
                // If driveNav or its pickFolder is null, the save is dropped.
                target?.let { (url, name) -> driveNav?.pickFolder?.invoke("save", emptyList(), url, name) }
            }

            // Builds a calendar draft from the message: a short title, a note naming its origin, and the place if any.
            MenuAction.PROMOTE -> {
                val m = item.message
                val ui = vm.ui.value
                // When the conversation name is empty, groups fall back to a fixed group label and
                // one-to-one chats to the screen title.
                var convTitle = vm.favoriteConvName(ui)
                if (convTitle.isEmpty()) {
                    convTitle = if (ui.isGroup) "群聊" else ui.title
                }
                val sender = if (m.senderId == vm.selfId) "我" else vm.favoriteSenderName(ui, m.senderId, convTitle)
                val obj = SummaryFormatter.parse(m.content)
                val type = m.type
                // The title source depends on type: cards use title then summary, locations use
                // name then address, and unknown types give an empty title.
                val raw = when (type) {
                    "card" -> CardUi.string("title", obj).ifEmpty { CardUi.string("summary", obj) }
                    "file" -> CardUi.string("name", obj)
                    "text" -> {
                        val text = CardUi.string("text", obj)
                        if (CardUi.string("format", obj) == "markdown") Markdown.plain(text, Markdown.mentionRanges(obj)) else text
                    }
                    "location" -> CardUi.string("name", obj).ifEmpty { CardUi.string("address", obj) }
                    "chat_record" -> CardUi.string("title", obj)
                    else -> ""
                }
                var title = CalendarFromMessage.oneLine(raw)
                // Length is counted in code points rather than UTF-16 units, so an emoji counts as
                // one. Anything over 30 is cut with take(30) and trailing whitespace removed.
                if (title.codePointCount(0, title.length) > 30) {
                    title = CalendarFromMessage.take(30, title).trimEnd()
                }
                // Notes take the full, multi-line text for text messages and the message summary
                // for every other type.
                val original = if (type == "text") {
                    val text = CardUi.string("text", obj)
                    if (CardUi.string("format", obj) == "markdown") Markdown.plain(text, Markdown.mentionRanges(obj)) else text
                } else {
                    SummaryFormatter.messageSummary(m, false, 0L) { "" }
                }
                val header = "来自 ${CalendarFromMessage.oneLine(convTitle)} · ${CalendarFromMessage.oneLine(sender)}"
                // CRLF is replaced before lone CR, so each CRLF pair becomes one newline and not
                // two.
                val normalized = original.replace("\r\n", "\n").replace('\r', '\n')
                // drop control and invisible format characters, keeping newlines, tabs, ZWJ and tag characters
                val cleaned = buildString(normalized.length) {
                    var i = 0
                    // Stepping by code point keeps surrogate pairs together, so a supplementary
                    // character is kept or dropped whole.
                    while (i < normalized.length) {
                        val cp = normalized.codePointAt(i)
                        i += Character.charCount(cp)
                        // For example, U+0007 and U+2028 are dropped, and so is U+200B as a format
                        // character. U+200D and tags U+E0020..U+E007F are kept, so joined and
                        // tagged emoji sequences stay intact.
                        val drop = cp != '\n'.code && cp != '\t'.code && (
                            Character.isISOControl(cp) || cp == 0x2028 || cp == 0x2029 ||
                                (cp != 0x200D && cp !in 0xE0020 until 0xE0080 && Character.getType(cp) == Character.FORMAT.toInt())
                            )
                        if (!drop) appendCodePoint(cp)
                    }
                }.trim()
                // The header is always present. When cleaning leaves nothing, the notes are the
                // header alone, and the whole result is capped by take(1000).
                val notes = CalendarFromMessage.take(1000, if (cleaned.isNotEmpty()) "$header\n$cleaned" else header)
                val location = if (type == "location") {
                    // A location that fails to parse gives no location instead of failing the
                    // draft. The name falls back to the address, and when both are empty no
                    // location is attached.
                    val content = try {
                        LocationContent.parse(obj)
                    } catch (e: ProtocolException) {
                        null
                    }
                    content?.let { c ->
                        val address = CalendarFromMessage.oneLine(c.address)
                        val name = CalendarFromMessage.oneLine(c.name).ifEmpty { address }
                        if (name.isNotEmpty()) {
                            CalendarLocation(
                                CalendarFromMessage.take(100, name),
                                CalendarFromMessage.take(200, address),
                                c.latitude,
                                c.longitude,
                            )
                        } else {
                            null
                        }
                    }
                } else {
                    null
                }
                openCalendarDraft(CalendarPrefill(title, notes, location))
            }

            MenuAction.REMIND -> remindForDelegate.value = item.message

            MenuAction.MULTI -> {
                selectingDelegate.value = true
                // Entering selection mode replaces any earlier selection with just this message.
                selectedDelegate.value = listOf(item.key)
            }

            // revoke keeps the id in revoking while its request runs, so a repeat tap is ignored.
            MenuAction.REVOKE -> vm.revoke(item.message)

            MenuAction.DELETE -> confirmDeleteOneDelegate.value = item.message

            MenuAction.CANCEL -> vm.viewModelScope.launch { vm.cancelUpload(item.message) }

            // The quoted summary is flattened to one line by turning newlines into spaces.
            MenuAction.REPLY -> vm.quote.value = Quote(
                item.message.msgSeq,
                vm.nameResolver.name(item.message.senderId),
                SummaryFormatter.messageSummary(item.message, false, vm.selfId, vm.nameResolver).replace('\n', ' '),
            )

            MenuAction.ADD_EMOJI -> {
                // A message with no sticker source ends the action without feedback.
                val src = Stickers.sourceOf(item.message) ?: return
                // stickers are limited to 5 MB
                if (src.size > 5_242_880L) {
                    ToastSink.value = "表情不能超过 5 MB"
                    return
                }
                vm.viewModelScope.launch { vm.addSticker(src) }
            }

            else -> Unit
        }
    }
}

/**
 * Handles a tap on a button of a card message.
 */
class CardButtonHandler(
    private val message: Message,
    private val context: Context,
    private val application: ImApplication,
    private val appKeys: InFlightKeys,
    private val scope: CoroutineScope,
    private val inFlight: MutableState<Set<String>>,
    private val meeting: MeetingEntry,
    private val openInvites: () -> Unit,
    private val assistantNav: AssistantNav?,
    private val session: AccountSession,
    private val openApp: (Long, String) -> Unit,
) : (CardButton) -> Unit {
    /**
     * Dispatch is on the ordinal of the tap kind, and any ordinal other than 0 to 4 throws.
     */
    override operator fun invoke(b: CardButton) {
        when (b.tap.ordinal) {
            // open the button's link
            0 -> try {
                // If no app can handle the intent, a toast is shown instead of the exception
                // escaping.
                start(context, application.graph.media.browseIntent(b.url))
            } catch (e: ActivityNotFoundException) {
                Toasts.show("没有可以打开链接的应用")
            }

            // open the app, at most one request per app at a time
            1 -> if (appKeys.keys.add(b.appId)) {
                // The appId is claimed in appKeys before launch, so another tap for the same app
                // is ignored while the claim stands. appKeys is handed to openCardApp along with
                // it.
                scope.launch { openCardApp(session, b, openApp, appKeys) }
            }

            // send the button's callback, at most one per message and button at a time
            2 -> {
                val key = "${message.localId}:${b.key}"
                // Messages whose msgSeq is not above 0 send no callback. The key joins localId and
                // button key, so localId 42 with key ok gives 42:ok.
                if (message.msgSeq > 0L && key !in inFlight.value) {
                    // A new set is assigned rather than mutating the old one, so Compose observers
                    // see the change.
                    inFlight.value = inFlight.value + key
                    scope.launch { sendCardCallback(session, message, b, inFlight, key) }
                }
            }

            // open a native page
            3 -> {
                val page = b.nativePage
                val id = b.nativeId
                // Unknown page names do nothing, and the assistant pages also do nothing when
                // assistantNav is null.
                when (page) {
                    "assistant_tasks", "assistant_session" -> assistantNav?.open(CardNative(page, id))
                    "account_invites" -> openInvites()
                    "meeting" -> meeting.joinById(id)
                    "calendar_meeting" -> meeting.joinByEvent(id)
                }
            }

            4 -> Toasts.show("该操作需要升级客户端")

            else -> throw NoWhenBranchMatchedException()
        }
    }
}

/** Opens a card button's app once it is known to be visible to the user; frees the app key after. */
internal suspend fun openCardApp(session: AccountSession, b: CardButton, openApp: (Long, String) -> Unit, appKeys: InFlightKeys) {
    try {
        when (session.apps.checkVisible(b.appId)) {
            is AppAccess.Visible -> openApp(b.appId, b.path)
            AppAccess.Denied -> Toasts.show("无权访问该应用")
            AppAccess.Unknown -> Toasts.show("网络不可用，请稍后再试")
        }
    } finally {
        appKeys.end(b.appId)
    }
}

/** Sends a card button's callback and shows the server's toast; the pending key is freed after. */
internal suspend fun sendCardCallback(session: AccountSession, message: Message, b: CardButton, inFlight: MutableState<Set<String>>, key: String) {
    try {
        val ack = session.cardActions.action(message.cid, message.msgSeq, b.key)
        if (ack.toast.isNotBlank()) Toasts.show(ack.toast)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: im.core.model.ApiException) {
        Toasts.show(CardUi.text(e.code))
    } catch (e: Exception) {
        Toasts.show(CardUi.text(0))
    } finally {
        inFlight.value = inFlight.value - key
    }
}
