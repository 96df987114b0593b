/*
 * Renders the share confirmation dialog as a Compose function object. Invoking it calls
 * ShareConfirmDialog with the captured session, conversation list and confirm and cancel
 * callbacks. Both classId branches do the same work, and the incoming p2 is not used.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.meeting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import im.app.AccountSession
import im.app.ui.container.ConversationInfo

class ShareConfirmDialogLambda(
    private val session: AccountSession,
    private val list: List<ConversationInfo>,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
    extra: Int,
    private val classId: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        when (classId) {
            0 -> {
                // The changed flags come from updateChangedFlags(1), not from p2.
                val changed = updateChangedFlags(1)
                (::ShareConfirmDialog as (AccountSession, List<ConversationInfo>, () -> Unit, () -> Unit, Composer, Int) -> Unit)(session, list, onConfirm, onCancel, p1, changed)
            }

            else -> {
                val changed = updateChangedFlags(1)
                (::ShareConfirmDialog as (AccountSession, List<ConversationInfo>, () -> Unit, () -> Unit, Composer, Int) -> Unit)(session, list, onConfirm, onCancel, p1, changed)
            }
        }
    }
}
