/*
 * Composable wrapper that shows the contact picker sheet for one account session and request,
 * passing onDismiss straight through.
 */
package im.app.ui.container

import androidx.compose.runtime.Composable
import im.app.AccountSession

class ContactPickerSheetContent(
    private val session: AccountSession,
    private val request: ContactPickRequest,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun Content() = ContactPickerSheet(
        account = session,
        request = request,
        onDismiss = onDismiss,
    )
}
