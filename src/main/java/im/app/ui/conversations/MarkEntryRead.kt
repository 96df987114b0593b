/*
 * Marks each app in the entry's pending pairs read up to its time.
 */
package im.app.ui.conversations

import im.app.AccountSession

/** 阅读并标记已读 */
internal suspend fun markEntryRead(session: AccountSession, entry: AppNotifyEntry) {
    for ((appId, time) in entry.toMarkRead) session.client.sync.markRead(appId, time)
}
