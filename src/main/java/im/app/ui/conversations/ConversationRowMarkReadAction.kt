/*
 * Sets or clears a conversation's read mark through the account session, and shows a toast when
 * the write fails.
 */
package im.app.ui.conversations

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.app.ui.components.writeFailed

/** Sets the read mark of a conversation via the account; toast on failure. */
internal suspend fun markRead(markRead: Boolean, account: AccountSession, cid: Long) {
    if (writeFailed { if (markRead) account.markConversationRead(cid) else account.setMarkedUnread(cid, true) }) Toasts.show("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
}
