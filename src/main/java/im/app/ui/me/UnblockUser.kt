/*
 * Unblocks one user through the account's block list and shows a toast with the outcome.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.presentation.GroupQr
import im.data.network.BlockedUser
import java.util.concurrent.CancellationException

internal suspend fun unblockUser(
    account: AccountSession,
    user: BlockedUser,
    busy: MutableState<Boolean>,
) {
    // The finally clears busy on success, on error and on cancellation, so the caller's control is
    // never left disabled.
    try {
        try {
            account.blocks.unblock(user.user.userId)
            Toasts.show("已移出黑名单")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other errors become a toast built by GroupQr.error instead of propagating.
            Toasts.show(GroupQr.error(e))
        }
    } finally {
        busy.value = false
    }
}
