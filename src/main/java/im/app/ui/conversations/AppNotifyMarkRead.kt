/*
 * Pairs are marked one at a time in list order, and an exception from markRead stops the rest.
 */
package im.app.ui.conversations

import im.app.AccountSession

/** 对 toRead 中的每个 (会话, 序号) 依次调用 markRead。 */
internal suspend fun markVisibleRead(account: AccountSession, toRead: List<Pair<Long, Long>>) {
    toRead.forEach { (cid, seq) -> account.client.sync.markRead(cid, seq) }
}
