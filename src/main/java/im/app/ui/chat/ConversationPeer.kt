/*
 * Makes sure the conversation's peer is known to the session's org store, and does nothing when
 * the conversation or its peerId is null.
 */
package im.app.ui.chat

import im.app.AccountSession
import im.core.model.Conversation
import kotlin.coroutines.cancellation.CancellationException

suspend fun ensureConversationPeer(
    session: AccountSession,
    conversation: Conversation?,
) {
    val uid = conversation?.peerId ?: return
    // Any failure from ensure is swallowed.
    runCatching { session.org.ensure(listOf(uid)) }.onFailure { if (it is CancellationException) throw it }
}
