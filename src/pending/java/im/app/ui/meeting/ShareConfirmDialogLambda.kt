/*
 * Renders the share confirmation dialog as a Compose function object. Invoking it calls
 * FileHash.ShareConfirmDialog with the captured session, conversation list and confirm and cancel
 * callbacks. Both classId branches do the same work, and the incoming p2 is not used.
 */
package im.app.ui.meeting

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

import im.app.AccountSession
import im.app.ui.container.ContainerController
import im.core.sync.FileHash

class ShareConfirmDialogLambda(
    private val session: AccountSession,
    private val list: List<ContainerController.ConversationInfo>,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
    extra: Int,
    private val classId: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        when (classId) {
            0 -> {
                // The changed flags come from updateChangedFlags(1), not from p2.
                val changed = AnchoredGroupPath.updateChangedFlags(1)
                FileHash.ShareConfirmDialog(session, list, onConfirm, onCancel, p1, changed)
            }

            else -> {
                val changed = AnchoredGroupPath.updateChangedFlags(1)
                FileHash.ShareConfirmDialog(session, list, onConfirm, onCancel, p1, changed)
            }
        }
    }
}
