/*
 * Runs one refetch pass over the tracked chats, guarded by a lock that is tried without waiting.
 */
package im.core.sync

import im.core.model.ImLog
import java.util.concurrent.CancellationException

// Re-fetches the records of every tracked chat; only one wave runs at a time.
internal suspend inline fun SendQueue.refetchOnAuthenticated() {
    if (!refetching.tryLock()) return
    try {
        for (chatId in trackedRecords()) {
            refetchRecord(chatId)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops. Any other failure is only logged,
        // and it ends the whole pass, not just one chat.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "SendQueue", "refetch chat records failed", e)
    } finally { refetching.unlock(null) }
}
