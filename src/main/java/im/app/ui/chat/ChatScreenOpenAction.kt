/*
 * Opens a tapped message according to its type and content. Each case either forwards to a
 * navigation callback or state holder passed in, or calls into the ViewModel. Card and location
 * payloads are parsed from the JSON content at tap time, and an unparsable payload makes the tap
 * do nothing.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.assistant.AssistantNav
import im.app.ui.drive.DriveNav
import im.app.ui.drive.openDriveCard
import im.app.ui.media.FilePreviewArgs
import im.core.model.Message
import im.core.presentation.OrgTree
import im.core.presentation.Place
import im.core.protocol.CallContent
import im.core.protocol.CardContent
import im.core.protocol.LocationContent
import im.core.protocol.ProtocolJson
import im.core.protocol.decodeJson
import kotlinx.coroutines.CoroutineScope

/** Bubble tap callback: opens the message according to its type. */
internal class ChatScreenOpenAction(
    private val message: Message,
    private val openImage: (Long) -> Unit,
    private val filePreview: (FilePreviewArgs) -> Unit,
    private val vm: ChatViewModel,
    private val chatRecordNav: ChatRecordNav?,
    private val account: AccountSession,
    private val driveNav: DriveNav?,
    private val driveCardBusy: MutableSet<Long>,
    private val notice: Boolean,
    private val assistantNav: AssistantNav?,
    private val startCall: (Long?, Long?, String) -> Unit,
    private val viewLocation: () -> Unit,
    private val viewingPlace: MutableState<Place?>,
    private val scope: CoroutineScope,
    private val openCalendarEvent: (Long) -> Unit,
    private val openFeedback: (Long) -> Unit,
) : () -> Unit {

    override fun invoke() {
        val message = message
        // The first matching branch wins. A card with a drive node id therefore always opens the
        // drive detail, whatever notice says or whatever other native data it carries.
        when {
                            // Images and videos → media viewer.
                            rendersAsImage(message) -> openImage(message.localId)
                            OrgTree.isVideo(message) -> openImage(message.localId)
                            message.type == "file" -> { // file → preview
                                val s = vm.ui.value
                                // When favoriteConvName returns an empty string, the screen title
                                // is used as the conversation name.
                                var conv = vm.favoriteConvName(s).ifEmpty { s.title }
                                val sender = vm.favoriteSenderName(s, message.senderId, conv)
                                val sv = message.ts
                                val ts = if (sv > 0) sv else 0L
                                // A non-positive ts falls back to createdAt, so ts = -5 or 0 both
                                // yield createdAt.
                                val at = if (ts == 0L) message.createdAt else ts
                                filePreview(FilePreviewArgs(message.cid, message.msgSeq, message.senderId, at,
                                    message.content, message.localPath, conv, sender))
                            }
                            // If chatRecordNav is null, no later branch matches this type, so the
                            // tap is ignored.
                            message.type == "chat_record" && chatRecordNav != null ->
                                chatRecordNav.open(ChatRecordRef(localId = message.localId))
                            message.type == "audio" -> vm.playAudio(message)
                            message.type == "location" -> {
                                // Malformed or non-location content becomes null here, and no map
                                // is shown.
                                val loc = runCatching { LocationContent.parse(
                        ProtocolJson.parseToJsonElement(message.content)) }.getOrNull()
                                if (loc != null) { // open the map
                                    viewingPlace.value = Place(loc.latitude, loc.longitude, loc.name, loc.address)
                                    viewLocation()
                                }
                            }
                            // Native drive card → in-app drive detail via the shared openDriveCard.
                            message.type == "card" && parseCard()?.nativeDriveNodeId != null && driveNav != null -> openDriveCard(account, driveNav, filePreview,
                            parseCard()?.nativeDriveNodeId ?: return, driveCardBusy, { block -> scope.runChatScreenBlock(block) })
                            // Assistant card → assistant screen.
                            notice && message.type == "card" && parseCard()?.native?.isAssistant == true &&
                    assistantNav != null -> {
                // parseCard re-parses the content on every call, and this ?: return exits if the
                // repeat parse gives nothing.
                val native = parseCard()?.native ?: return
                assistantNav.open(native)
}
                            // The notice flag gates the assistant, calendar and feedback card
                            // branches. The drive card branch above does not check it.
                            notice && message.type == "card" &&
                parseCard()?.nativeCalendarEventId != null -> openCalendarEvent(parseCard()?.nativeCalendarEventId ?: return)
                            // A feedback card needs its native page to be "feedback" and a
                            // positive id. An id of 0 falls through.
                            notice && message.type == "card" &&
                parseCard()?.native?.let { it.page == "feedback" && it.id > 0L } == true ->
                openFeedback(parseCard()?.native?.id ?: return)
                            message.type == "call" -> {
                                val s = vm.ui.value
                                val conv = s.conv
                                val media = runCatching { decodeJson(
                                    CallContent.serializer(),
                                    ProtocolJson.parseToJsonElement(message.content)).media }.getOrNull()
                                // A call is started only when a conversation exists, the UI marks
                                // it callable and the media type decodes. Otherwise nothing
                                // happens.
                                if (conv != null && s.callable && media != null)
                                    startCall(conv.cid, conv.peerId, media)
                            }
                        }
    }

    // Card payload of the message, or null when it doesn't parse.
    private fun parseCard(): CardContent? =
        runCatching { CardContent.parse(ProtocolJson.parseToJsonElement(message.content)) }.getOrNull()
}
