/*
 * Deletes a row's conversation through the account session, identified by the conversation's cid,
 * and the sheet that asks before it.
 */
package im.app.ui.conversations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import im.app.AccountSession
import im.app.ui.components.ActionSheet
import im.app.ui.components.SheetAction
import im.app.ui.components.Toasts
import im.app.ui.components.writeFailed
import kotlinx.coroutines.launch

/** Deletes a conversation via the account; toast on failure. */
internal suspend fun deleteConversation(account: AccountSession, row: ConversationRow) {
    val conv = row.conv
    // The toast is shown only when writeFailed returns true for the wrapped delete call.
    if (writeFailed { account.deleteConversation(conv.cid) }) Toasts.show("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
}

/** Asks before deleting the conversation of [row]; confirming deletes it, and both close the sheet. */
@Composable
fun DeleteConversationSheet(account: AccountSession, row: ConversationRow, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    ActionSheet(
        onDismiss,
        listOf(SheetAction("删除", true) { scope.launch { deleteConversation(account, row) } }),
        "删除后，将清空该聊天的消息记录",
    )
}
