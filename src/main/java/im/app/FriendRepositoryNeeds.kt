/*
 * The send pause that FriendRepositoryAcceptLambda's last branch writes: the messages of the
 * conversation still waiting to be sent stop there, marked failed, for the user to resend by hand.
 */
package im.app

import im.core.model.ImLog
import im.core.model.SendStatus
import im.data.room.MessageDao

internal suspend fun MessageDao.markPaused(cid: Long, reason: String) {
    for (m in pending()) if (m.cid == cid) update(m.copy(sendStatus = SendStatus.FAILED.value))
    ImLog.sink.log('W', "SendQueue", "paused $cid: $reason", null)
}
