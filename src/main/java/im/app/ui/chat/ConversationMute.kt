/*
 * Mutes or unmutes a conversation by forwarding its cid and the flag to the session; any exception
 * reaches the caller.
 */
package im.app.ui.chat

import im.app.AccountSession
import im.core.model.Conversation

suspend fun setConversationMuted(
    session: AccountSession,
    conversation: Conversation,
    muted: Boolean,
) {
    session.setMuted(conversation.cid, muted)
}
