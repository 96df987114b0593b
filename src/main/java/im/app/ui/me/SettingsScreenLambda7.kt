/*
 * Chooses which logout a settings button performs and hands it to runSettingsTask, which launches
 * it in the given scope.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.ImApplication
import kotlinx.coroutines.CoroutineScope

class SettingsScreenLambda7(private val application: ImApplication,private val scope: CoroutineScope,private val state: MutableState<Boolean>,private val kind: Int) :
    Function0<Unit> {
    override operator fun invoke() {
        when (kind) {
            // Kind 0 and any unknown kind sign out only the current account; kind 1 signs out
            // every account.
            0 -> runSettingsTask(scope, state) { logoutCurrent(application) }
            1 -> runSettingsTask(scope, state) { logoutAllAccounts(application) }
            else -> runSettingsTask(scope, state) { logoutCurrent(application) }
        }
    }
}
