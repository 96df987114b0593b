/*
 * Invoked inside a coroutine scope, has the send queue refetch the record for one local id.
 */
package im.core.sync

import kotlinx.coroutines.CoroutineScope

internal class SendQueueSendOneRefetch(
  private val queue: SendQueue,
  private val localId: Long,
) {
  suspend operator fun CoroutineScope.invoke() {
    queue.refetchRecord(localId)
  }
}
