/*
 * Invoked inside a coroutine scope, passes the held message's local id to the send queue's upload.
 */
package im.core.sync

import im.core.model.Message
import kotlinx.coroutines.CoroutineScope

internal class SendQueueScheduleUploadsStarted(
  private val queue: SendQueue,
  private val m: Message,
) {
  suspend operator fun CoroutineScope.invoke() {
    queue.upload(m.localId)
  }
}
