/*
 * Awaits a conversation fetch and applies the returned snapshot, skipping null results.
 */
package im.core.sync

import im.core.protocol.ServerConversation
import im.core.protocol.ServerMessage
import kotlinx.coroutines.Deferred
import kotlin.math.max

/** Applies [fetch] when it returned a remote snapshot. */
internal suspend fun SyncEngine.applyFetchedConversation(fetch: Deferred<ServerConversation?>, sm: ServerMessage) {
    val remote = fetch.await()
    // The snapshot may lag behind the live message: lastMsgSeq 41 with msgSeq 42 gives 42.
    if (remote != null) applyRemoteConversation(remote.copy(lastMsgSeq = max(remote.lastMsgSeq, sm.msgSeq)))
}
