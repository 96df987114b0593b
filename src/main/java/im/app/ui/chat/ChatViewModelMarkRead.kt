/*
 * Sends this conversation's read position through the sync client.
 */
package im.app.ui.chat

/** 把已读推进到可见的最大 seq。等 entryConv 完成后再上报。 */
internal suspend fun ChatViewModel.markRead(maxVisibleSeq: Long) {
    entryConv.await()
    account.client.sync.markRead(cid, maxVisibleSeq)
}
