/*
 * Builds the failed-state copy of a queued Message or DriveTransfer from a captured exception,
 * with classId choosing which.
 */
package im.core.sync

import im.core.model.ApiException
import im.core.model.DriveTransfer
import im.core.model.Message
import im.core.model.SendStatus
import im.core.sync.drive.DriveTransfers.SourceGone

public class SendQueueLambda2(
  public val exception: Exception,
  public val classId: Int,
) : Function1<Any, Any> {
  public override fun invoke(p1: Any): Any {
    when (classId) {
      0 -> {
        var message: Message = p1 as Message
        // errorCode takes the ApiException's code, or 0 for any other exception.
        return message.copy(
          sendStatus = SendStatus.FAILED,
          uploadState = 1,
          errorCode = (exception as? ApiException) ?.code
            ?: 0,
        )
      }
      else -> {
        var transfer: DriveTransfer = p1 as DriveTransfer
        return transfer.copy(
          state = 4,
          errorCode = when {
            // SourceGone yields -2 and every other exception -1; state is always 4.
            exception is SourceGone -> -2
            else -> -1
          },
        )
      }
    }
  }
}
