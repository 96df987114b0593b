/*
 * Starts a settings action as a new coroutine in the given scope and returns at once.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun runSettingsTask(scope: CoroutineScope, state: MutableState<Boolean>, block: suspend () -> Unit) {
    scope.launch { block() }
}
