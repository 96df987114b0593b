/*
 * Toggles a conversation's top flag through the account session, and shows a toast when the write
 * fails.
 */
package im.app.ui.conversations

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.app.ui.components.writeFailed

/** Toggles pin status via the account; toast on failure. */
internal suspend fun toggleTop(account: AccountSession, row: ConversationRow) {
    val conv = row.conv
    // The target value comes from the row's snapshot: an isTop of true sends false.
    if (writeFailed { account.setTop(conv.cid, !conv.isTop) }) Toasts.show("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
}
