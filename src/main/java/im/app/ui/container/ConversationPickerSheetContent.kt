/*
 * Composable wrapper that renders the conversation picker sheet for a fixed account session and
 * request, forwarding onDismiss unchanged.
 */
package im.app.ui.container

import androidx.compose.runtime.Composable
import im.app.AccountSession

class ConversationPickerSheetContent(
    private val session: AccountSession,
    private val request: ConversationPickRequest,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun Content() = ConversationPickerSheet(
        account = session,
        request = request,
        onDismiss = onDismiss,
    )
}
