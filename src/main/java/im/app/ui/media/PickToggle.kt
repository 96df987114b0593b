/*
 * The conversation picker's toggle over a set of picked keys: a picked item is dropped, a new one
 * is added in a multiple pick (up to the request's maximum), else it replaces the pick.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.app.ui.container.ConversationPickRequest
import im.app.ui.container.PickItem

internal fun toggle(list: List<PickItem>, request: ConversationPickRequest, state: MutableState<Set<String>>, item: PickItem) {
    val picked = state.value
    state.value = when {
        item.key in picked -> picked - item.key
        !request.multiple -> setOf(item.key)
        picked.size < request.maxCount && list.any { it.key == item.key } -> picked + item.key
        else -> picked
    }
}
