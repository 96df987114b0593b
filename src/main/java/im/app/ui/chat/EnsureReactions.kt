/*
 * Waits 300 ms, then collects the sequence numbers of reactable messages and passes them to the
 * reactions client in one batch call.
 */
package im.app.ui.chat

import im.core.model.Reactions
import im.core.presentation.TimelineItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * After a short delay, asks [vm]'s account client to ensure the reactions of every
 * reactable message currently in the timeline.
 */
internal class EnsureReactions(
    private val vm: ChatViewModel,
    private val ui: StateFlow<ChatUi>,
) {
    suspend operator fun invoke() {
        delay(300L)
        // Reads the state after the delay, so it uses the latest items. Non-bubble items and
        // non-reactable messages are dropped.
        val seqs = ui.value.items.mapNotNull { (it as? TimelineItem.Bubble)?.message?.takeIf(Reactions::reactable)?.msgSeq }
        // Makes no call when nothing qualifies.
        if (seqs.isNotEmpty()) vm.account.client.reactions!!.ensure(vm.cid, seqs, vm)
    }
}
