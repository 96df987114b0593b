/*
 * Carries out the action chosen by kind on one timeline bubble. It reads the ViewModel's current
 * UI state and account users at tap time, and writes results back into ViewModel state or its
 * coroutine scope. The mention path only publishes a candidate through mentionRequest. Save and
 * resend launch suspend work in viewModelScope, so invoke returns before that work finishes.
 */
package im.app.ui.chat

import androidx.lifecycle.viewModelScope
import im.core.presentation.ChatInput
import im.core.presentation.MentionCandidates
import im.core.presentation.TimelineItem
import kotlinx.coroutines.launch

/** Bubble action callback.
 *  • [kind] 0 → mention the sender; 1 → save; else → resend. */
internal class ChatScreenBubbleAction(
    private val vm: ChatViewModel,
    private val item: TimelineItem.Bubble,
    private val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                val message = item.message
                // @ mention: only in groups with enabled input; else no-op.
                val s = vm.ui.value
                if (!s.isGroup) return
                if (s.input != ChatInput.Enabled) return
                val members = s.members
                // With no members loaded, mentionTokens is called instead and no candidate is
                // built, even if the sender would otherwise qualify.
                if (members.isEmpty()) { vm.mentionTokens(); return }
                // Only @ a real, live sender; drop self/departed/unknown.
                val us = vm.account.users.value
                val owner = vm.selfId
                val sid = message.senderId
                // Own messages never give a candidate. Any other sender needs a matching member
                // row, an entry in the users map, a non-disabled user and a non-empty name.
                val cand = if (sid == owner) null else {
                    val gm = members.firstOrNull { it.userId == sid }
                    val u = if (gm == null) null else us[sid]
                    if (gm != null && u != null && !u.isDisabled && u.name.isNotEmpty()) {
                        // The label prefers the group nickname, so a blank nickname such as " "
                        // falls back to the user's name.
                        MentionCandidates.Candidate(sid, gm.nickname.ifBlank { u.name })
                    } else { null }
                }
                if (cand != null) {
                    vm.mentionRequest.value = cand
                }
            }
            // The localId goes into saving before the launch, so a second tap before it leaves the
            // set only posts a notice. Resend below has no such guard, and each tap launches
            // another resend.
            1 -> { val message = item.message
                // Save the message. Single-flight: a repeat tap while this
                // message is already saving is deduped.
                if (!vm.saving.add(message.localId)) {
                    vm.notice.value = "正在保存…"
                    return
                }
                vm.viewModelScope.launch { vm.save(message) } }
            else -> { val message = item.message
                // Re-send the message.
                vm.viewModelScope.launch { vm.resend(message) } }
        }
    }
}
