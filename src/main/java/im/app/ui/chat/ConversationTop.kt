/*
 * Pins or unpins a conversation by forwarding its cid and the top flag to the session.
 */
package im.app.ui.chat

import im.app.AccountSession
import im.core.model.Conversation

suspend fun setConversationTop(
    session: AccountSession,
    conversation: Conversation,
    top: Boolean,
) {
    session.setTop(conversation.cid, top)
}
