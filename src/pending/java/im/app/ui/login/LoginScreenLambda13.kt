/*
 * Re-runs FileHash.LoginScreen with the graph, pending-login flag, login callback and defaults
 * captured when the object was built. Each invocation gets a fresh composer. Both branches do
 * exactly the same, so classId does not change the result.
 */
package im.app.ui.login

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

import im.app.AppGraph
import im.core.sync.FileHash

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
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                FileHash.LoginScreen(graph, pendingLogin, onLogin, composer as ComposerImpl, updateChangedFlags, defaults)
                return Unit
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                FileHash.LoginScreen(graph, pendingLogin, onLogin, composer as ComposerImpl, updateChangedFlags, defaults)
                return Unit
            }
        }
    }
}
