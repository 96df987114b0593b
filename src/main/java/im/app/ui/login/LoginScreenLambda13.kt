/*
 * Re-runs FileHash.LoginScreen with the graph, pending-login flag, login callback and defaults
 * captured when the object was built. Each invocation gets a fresh composer. Both branches do
 * exactly the same, so classId does not change the result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.login

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

import im.app.AppGraph

/** Recomposes the login screen with the captured arguments. */
class LoginScreenLambda13(
    val graph: AppGraph,
    val pendingLogin: Boolean,
    val onLogin: () -> Any?,
    val changed: Int,
    val defaults: Int,
    val classId: Int,
) : (Any?, Any?) -> Any? {

    override fun invoke(composer: Any?, changedArg: Any?): Any? {
        when (classId) {
            0 -> {
                // ORing 1 sets the low bit of the changed flags, which Compose uses to force the
                // call to run again rather than being skipped.
                val updateChangedFlags = updateChangedFlags(changed or 1)
                (@androidx.compose.runtime.Composable { LoginScreen(graph, pendingLogin) { onLogin() } } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer as ComposerImpl, updateChangedFlags)
                return Unit
            }
            else -> {
                val updateChangedFlags = updateChangedFlags(changed or 1)
                (@androidx.compose.runtime.Composable { LoginScreen(graph, pendingLogin) { onLogin() } } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer as ComposerImpl, updateChangedFlags)
                return Unit
            }
        }
    }
}
