/*
 * Builds the long-press menu for one chat message and publishes it through menuState. It reads the
 * message's type, status, sequence, send state and local flag bits, along with the captured
 * permission and feature flags. Each allowed action becomes a MenuItem, and the Boolean on each
 * item is computed only for revoke. When a text message gets a menu and its layout is not
 * truncated, the whole text is also pre-selected through selectState.
 */
package im.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import im.app.ImApplication
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.presentation.CalendarFromMessage
import im.core.presentation.MenuAction
import im.core.presentation.MenuItem
import im.core.presentation.MessageMenu
import im.core.presentation.MessageReminders
import im.core.presentation.OrgTree
import im.core.presentation.Stickers
import im.core.presentation.TextSelection

class ChatScreenLambda15(
    val context: Context,
    val message: Message,
    val myUserId: Long,
    val canRevokeAny: Boolean,
    val allowForward: Boolean,
    val skipAudio: Boolean,
    val driveEnabled: Boolean,
    val selectState: TextSelectState,
    val selecting: Boolean,
    val maxLines: Int,
    val partialMenu: List<*>?,
    val menuState: MutableState<List<MenuItem>?>,
) : Function0<Unit> {
    override operator fun invoke(): Unit {
        // Server-corrected clock for the revoke time limits.
        val now = System.currentTimeMillis() + (context.applicationContext as ImApplication).graph.http.clockOffsetMs
        val type = message.type
        var items: List<MenuItem> = emptyList()
        // System-like types, and any status other than NORMAL, leave items empty, so menuState is
        // not written at all.
        if (type != "system" && type != "revoke" && type != "void" && type != "card_update" &&
            message.status == MessageStatus.NORMAL
        ) {
            if (type == "call") {
                items = listOf(MenuItem(MenuAction.DELETE, true))
            } else {
                if (type == "text") {
                    items = listOf(MenuItem(MenuAction.COPY, true))
                }
                val msgSeq = message.msgSeq
                // With a nonzero sequence the full menu is built below. With zero, only COPY plus
                // a send-state action can appear. A negative sequence still takes this path, but
                // the drive, calendar and remind checks need msgSeq > 0 as well.
                if (msgSeq != 0L) {
                    val base: List<MenuItem> = when (type) {
                        "file", "image" -> listOf(MenuItem(MenuAction.DOWNLOAD, true))
                        "text" -> items
                        "audio" -> if (skipAudio) {
                            emptyList()
                        } else if (OrgTree.transcribable(message) &&
                            (message.transcript == null || (message.localFlags and 2) != 0)
                        ) {
                            listOf(MenuItem(MenuAction.NOTES, true))
                        } else if (OrgTree.transcribable(message) && message.transcript != null &&
                            (message.localFlags and 2) == 0
                        ) {
                            listOf(MenuItem(MenuAction.HIDE_TEXT, true))
                        } else {
                            emptyList()
                        }
                        else -> emptyList()
                    }
                    val menu = ArrayList<MenuItem>(base)
                    if (MessageMenu.forwardable(message, allowForward)) {
                        menu.add(MenuItem(MenuAction.FORWARD, true))
                    }
                    if (MessageMenu.favoritable(message)) {
                        menu.add(MenuItem(MenuAction.STAR, true))
                    }
                    // Bit 4 of localFlags hides this entry; for example, localFlags 6 has both
                    // bits 2 and 4 set, so no drive save is offered.
                    if (driveEnabled && message.status == MessageStatus.NORMAL && msgSeq > 0L &&
                        (type == "image" || type == "file") && (message.localFlags and 4) == 0
                    ) {
                        menu.add(MenuItem(MenuAction.SAVE, true))
                    }
                    if (msgSeq > 0L && message.status == MessageStatus.NORMAL && CalendarFromMessage.TYPES.contains(type)) {
                        menu.add(MenuItem(MenuAction.PROMOTE, true))
                    }
                    if (msgSeq > 0L && message.status == MessageStatus.NORMAL && MessageReminders.TYPES.contains(type)) {
                        menu.add(MenuItem(MenuAction.REMIND, true))
                    }
                    if (Stickers.sourceOf(message) != null) {
                        menu.add(MenuItem(MenuAction.ADD_EMOJI, true))
                    }
                    // The menu order is fixed: the base items, then the optional ones in the order
                    // checked, then QUOTE, MULTI_SELECT, REVOKE if allowed, and DELETE last.
                    menu.add(MenuItem(MenuAction.REPLY, true))
                    menu.add(MenuItem(MenuAction.MULTI, true))
                    // Own messages can be revoked for 2 minutes, others' (with permission) for a day.
                    if (message.senderId == myUserId) {
                        // REVOKE is still listed after the limit, but its flag turns false. A
                        // message of my own sent 90 s ago has now - ts = 90000 <= 120000, so its
                        // flag is true; after 3 minutes it is false.
                        menu.add(MenuItem(MenuAction.REVOKE, now - message.ts <= 120000L))
                    } else if (canRevokeAny) {
                        menu.add(MenuItem(MenuAction.REVOKE, now - message.ts <= 86400000L))
                    }
                    menu.add(MenuItem(MenuAction.DELETE, true))
                    items = menu
                } else if (message.sendStatus == SendStatus.FAILED) {
                    items = items + MenuItem(MenuAction.DELETE, true)
                } else if (message.sendStatus == SendStatus.PENDING && message.uploadState != 0) {
                    items = items + MenuItem(MenuAction.CANCEL, true)
                }
            }
        }
        if (items.isNotEmpty()) {
            menuState.value = items
            val layout = selectState.layout
            // Counts as truncated only while not already selecting, when the laid-out height
            // exceeds maxLines; a truncated text is not pre-selected.
            val truncated = layout != null && !selecting && layout.size.height > maxLines;
            if (
                message.type == "text" &&
                partialMenu == null &&
                layout != null &&
                layout.layoutInput.text.text.length > 0 && !truncated
            ) {
                val text = layout.layoutInput.text.text
                // Selects the whole text, so "hello" gives Range(0, 5).
                selectState.range = TextSelection.Range(0, text.length)
            }
        }
    }
}
