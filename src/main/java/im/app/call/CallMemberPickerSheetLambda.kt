/*
 * Stores the picker's session, uid, title, in-call set, limit and callbacks, and when invoked
 * during composition passes them unchanged and in order to CallMemberPickerSheet.
 */
package im.app.call

import androidx.compose.runtime.Composable

import im.app.AccountSession

private class CallMemberPickerSheetLambda(
    private val session: AccountSession,
    private val uid: Long,
    private val title: String,
    private val inCall: Set<Long>,
    private val maxCount: Int,
    private val onDismiss: () -> Unit,
    private val onConfirm: (List<Long>) -> Unit,
) {
    @Composable
    operator fun invoke() = CallMemberPickerSheet(
        session,
        uid,
        title,
        inCall,
        maxCount,
        onDismiss,
        onConfirm,
    )
}
