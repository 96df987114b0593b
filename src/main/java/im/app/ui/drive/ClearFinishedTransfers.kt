/*
 * Clears finished drive transfers for the tab index held in Compose state.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableIntState
import im.app.AccountSession

// Remove finished transfers for the currently selected tab.
suspend fun clearFinishedTransfers(account: AccountSession, tabState: MutableIntState) {
        account.drive.transfers.clearFinished(tabState.intValue)
    }
