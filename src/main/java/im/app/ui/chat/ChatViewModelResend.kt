/*
 * Requeues a message through the send queue; video messages also get a non-suspending wakeup
 * signal.
 */
package im.app.ui.chat

import im.core.model.Message
import im.core.presentation.OrgTree

/** 重发：按 localId 重新入队；视频消息另外唤醒 videos 的处理。 */
internal suspend fun ChatViewModel.resend(message: Message) {
    account.client.sendQueue.resend(message.localId)
    if (OrgTree.isVideo(message)) account.videos.wakeup.trySend(Unit)
}
