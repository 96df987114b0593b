/*
 * Reloads the account's block list and reports any failure through a state flag the screen
 * observes.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.ImLog
import java.util.concurrent.CancellationException

internal suspend fun refreshBlockList(account: AccountSession, failed: MutableState<Boolean>) {
    // The flag is cleared first, so a retry hides the earlier error while it loads.
    failed.value = false
    try {
        account.blocks.refresh()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is never logged as a load failure.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "BlockList", "load failed: ${e.message}", null)
        failed.value = true
    }
}
