/*
 * Pairs a message list with its limit; toString prints both fields.
 */
package im.app.ui.chat

import im.core.model.Message

data class ChatViewModelWindow(
    val limit: Int,
    val messages: List<Message>,
) {
    override fun toString(): String = "Window(limit=$limit, messages=$messages)"
}
