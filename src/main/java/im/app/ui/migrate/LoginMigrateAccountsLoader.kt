/*
 * Loads the device's local accounts into Compose state and turns an unreadable local database into
 * a retry-later message plus an empty list.
 */
package im.app.ui.migrate

import im.app.migrate.localAccounts

import androidx.compose.runtime.MutableState
import im.app.LocalDbKeyUnavailableException
import im.app.migrate.MigrateController

internal suspend fun loadLocalAccounts(
    controller: MigrateController,
    accounts: MutableState<List<MigrateController.LocalAccount>?>,
    error: MutableState<String?>,
) {
    // Only LocalDbKeyUnavailableException is caught; any other failure propagates.
    try {
        accounts.value = controller.localAccounts()
    } catch (e: LocalDbKeyUnavailableException) {
        error.value = "本机数据暂时打不开，请稍后重试"
        accounts.value = emptyList()
    }
}
