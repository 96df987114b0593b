/*
 * Toggles a conversation's muted state through the account session, and shows a toast when the
 * write fails.
 */
package im.app.ui.conversations

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.app.ui.components.writeFailed

/** Toggles mute status via the account; toast on failure. */
internal suspend fun toggleMute(account: AccountSession, row: ConversationRow) {
    val conv = row.conv
    // The request negates the row's cached isMuted, so a muted row sends false.
    if (writeFailed { account.setMuted(conv.cid, !conv.isMuted) }) Toasts.show("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
}
