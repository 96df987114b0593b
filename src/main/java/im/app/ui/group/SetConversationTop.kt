/*
 * Pins or unpins a conversation by passing its cid and the flag to setTop.
 */
package im.app.ui.group

import im.app.AccountSession
import im.core.model.Conversation

@Suppress("unused") private suspend fun setConversationTop(account: AccountSession, conversation: Conversation, top: Boolean) { account.setTop(conversation.cid, top) }
