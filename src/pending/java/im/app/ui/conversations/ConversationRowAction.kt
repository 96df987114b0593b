/*
 * Deletes a row's conversation through the account session, identified by the conversation's cid.
 */
package im.app.ui.conversations

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.app.ui.components.writeFailed

/** Deletes a conversation via the account; toast on failure. */
internal suspend fun deleteConversation(account: AccountSession, row: ConversationRow) {
    val conv = row.conv
    // The toast is shown only when writeFailed returns true for the wrapped delete call.
    if (writeFailed { account.deleteConversation(conv.cid) }) Toasts.show("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
}
