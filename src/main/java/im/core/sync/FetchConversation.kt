/*
 * Fetches server conversation state for a live message's cid, and turns any failure other than
 * cancellation into a logged warning and a null result.
 */
package im.core.sync

import im.core.model.ImLog
import im.core.protocol.ServerConversation
import im.core.protocol.ServerMessage
import java.util.concurrent.CancellationException

/** Live-message enrichment, tolerating missing server state. */
internal suspend fun SyncEngine.fetchConversation(sm: ServerMessage): ServerConversation? =
    try {
        conversationApi.getConversation(sm.cid)
    } catch (c: CancellationException) {
        // Rethrown so the generic catch below does not swallow cancellation.
        throw c
    } catch (e: Exception) {
        ImLog.sink.log('W', "SyncEngine", "get conversation ${sm.cid} failed, using seq estimate", e)
        null
    }
