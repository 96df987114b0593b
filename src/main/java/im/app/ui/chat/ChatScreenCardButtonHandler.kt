/*
 * Dispatches a tapped card button by its tap kind. Depending on the kind, it opens a URL or mini
 * app through the ViewModel, sends a callback action, routes a native page to meeting, invite or
 * assistant navigation, or shows an upgrade notice. Callback sends are deduplicated through the
 * ViewModel's cardPending set of pending ids.
 */
package im.app.ui.chat

import android.content.Context
import androidx.lifecycle.viewModelScope
import im.app.ui.assistant.AssistantNav
import im.app.ui.meeting.MeetingEntry
import im.core.presentation.CardButton
import im.core.presentation.CardTap
import im.core.presentation.TimelineItem
import im.core.protocol.CardNative
import kotlinx.coroutines.launch

/** Card button tap handler for a bubble. */
internal class ChatScreenCardButtonHandler(
    private val vm: ChatViewModel,
    private val context: Context,
    private val openApp: (Long, String) -> Unit,
    private val item: TimelineItem.Bubble,
    private val meetingEntry: MeetingEntry,
    private val openAccountInvites: () -> Unit,
    private val assistantNav: AssistantNav?,
) : (CardButton) -> Unit {
    override fun invoke(button: CardButton) {
        val vm = vm
        when (button.tap) {
            // url — open via the ViewModel.
            CardTap.URL -> vm.openUrl(context, button.url)
            // miniapp — open via the ViewModel.
            CardTap.APP -> if (vm.openingApps.keys.add(button.appId)) vm.viewModelScope.launch { vm.openApp(button.appId, openApp, button.path) }
            // callback — send the card action once; the key stays pending meanwhile.
            CardTap.CALLBACK -> { val item = item
                // The pending id joins the message localId and the button key, for example localId
                // 42 and key "ok" give "42:ok".
                val key = button.key; val pid = "${item.message.localId}:$key"
                        // Messages with msgSeq 0 or below are ignored, and so is a tap whose id is
                        // already pending.
                        if (item.message.msgSeq > 0 && pid !in vm.cardPending.value) {
                            // The id is added before the launch, so a quick second tap already
                            // sees it pending.
                            vm.cardPending.value = vm.cardPending.value + pid
                            vm.viewModelScope.launch { vm.cardAction(item.message, key, pid) }
                        } }
            // native — open the in-app page named by nativePage.
            CardTap.NATIVE -> {
                val hostEntry = meetingEntry
                // A nativePage value not listed here does nothing.
                when (button.nativePage) {
                    "meeting" -> hostEntry.joinById(button.nativeId)
                    "calendar_meeting" -> hostEntry.joinByEvent(button.nativeId)
                    "account_invites" -> openAccountInvites()
                    "assistant_tasks", "assistant_session" -> {
                        val nav = assistantNav
                        // With no assistantNav the tap is ignored. Otherwise a CardNative is built
                        // from the button's page and id.
                        if (nav != null) nav.open(CardNative(
                                button.nativePage,
                                button.nativeId,
                            ))
                    }
                }
                Unit
}
            // unknown type — upgrade notice
            CardTap.DISABLED -> { vm.notice.value = "该操作需要升级客户端" }
        }
    }
}
