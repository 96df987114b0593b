/*
 * Binds one timeline bubble to the view model so the callback needs only the emoji.
 */
package im.app.ui.chat

import im.core.presentation.TimelineItem

/** Toggles the given reaction on [item]'s message. */
internal class ReactionToggleHandler(
    private val vm: ChatViewModel,
    private val item: TimelineItem.Bubble,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        vm.toggleReaction(item.message, emoji)
    }
}
