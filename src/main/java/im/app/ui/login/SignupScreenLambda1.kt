/*
 * Wraps the signup submit action as a no-argument callback that holds the scope, form states,
 * graph, ticket and exit callback. This lets a button trigger it directly.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState

import im.app.AppGraph

import kotlinx.coroutines.CoroutineScope

/** 注册步骤的提交回调，转交 [submitSignupStep]。 */
internal class SignupScreenLambda1(
    private val scope: CoroutineScope,
    private val name: MutableState<String>,
    private val password: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<Boolean>,
    private val graph: AppGraph,
    private val ticket: String,
    private val onExit: (String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The same captured state objects are forwarded on each call, so the submit step reads the
        // name and password values current at click time.
        submitSignupStep(scope, name, password, error, busy, status, graph, ticket, onExit)
    }
}
