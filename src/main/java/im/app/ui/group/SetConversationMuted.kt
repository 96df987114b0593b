/*
 * Mutes or unmutes a conversation by passing its cid and the flag to setMuted.
 */
package im.app.ui.group

import im.app.AccountSession
import im.core.model.Conversation

@Suppress("unused") private suspend fun setConversationMuted(account: AccountSession, conversation: Conversation, muted: Boolean) { account.setMuted(conversation.cid, muted) }
