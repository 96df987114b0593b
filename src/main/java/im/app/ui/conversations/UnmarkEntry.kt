/*
 * Sends one open-conversation request per pending item, then reports any failures with a single
 * toast.
 */
package im.app.ui.conversations

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.app.ui.components.writeFailed

/**
 * 逐个处理 [AppNotifyEntry.toUnmark] 中的会话；只要有一次写入失败，就弹出网络不可用的提示。
 */
internal suspend fun unmarkEntry(session: AccountSession, entry: AppNotifyEntry) {
    // count visits every item, so one failed write never skips the remaining requests.
    val failed = entry.toUnmark.count { writeFailed { session.openConversationRequest(it) } }
    if (failed > 0) Toasts.show("网络不可用，请稍后再试")
}

/** Clears the marked-unread flag of [id]'s conversation, here and on the server. */
private suspend fun AccountSession.openConversationRequest(id: ChatId) =
    client.sync.clearMarkedUnreadOnOpen(id.cid) { convApi.updateSettings(id.cid, null, null, false) }
