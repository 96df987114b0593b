/*
 * Binds the pick list, the request and the selection state to toggle, giving a one-argument
 * callback per PickItem.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState

import im.app.ui.container.ConversationPickRequest
import im.app.ui.container.PickItem

private class TogglePickReference(
    private val list: List<PickItem>,
    private val request: ConversationPickRequest,
    private val state: MutableState<Set<String>>
) : (PickItem) -> Unit {
    override fun invoke(item: PickItem) {
        // toggle returns Unit, so this returns whatever toggle produces for the item.
        return toggle(list, request, state, item)
    }
}
