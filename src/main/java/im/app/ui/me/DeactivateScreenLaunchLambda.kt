/*
 * Wraps one of two suspend actions as a no-argument callback. Based on markExpired, it picks a
 * block from the graph and hands it to deactivateScreenLaunchBusy, along with the shared Compose
 * states and scope.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import im.app.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the Compose states by reference, so every invocation reads and writes the same screen
 * state.
 */
class DeactivateScreenLaunchLambda(
    private val graph: AppGraph,
    private val intState: MutableIntState,
    private val longState: MutableLongState,
    private val scope: CoroutineScope,
    private val error: MutableState<Any?>,
    private val busy: MutableState<Any?>,
    private val personalName: String,
    private val markExpired: Boolean,
) : () -> Unit {
    override fun invoke() {
        // Both actions run through the same busy/error handling.
        if (markExpired) {
            // The mark block gets the same int and long states that are also passed beside it to
            // the busy runner.
            val block: suspend () -> Unit = {
                intState.intValue = graph.authApi.sendDeactivateCode()
                longState.longValue = System.currentTimeMillis()
            }
            deactivateScreenLaunchBusy(scope, error, busy, personalName, longState, intState, block)
        } else {
            val block: suspend () -> Unit = { deactivateScreenRefreshIdentity(graph) }
            deactivateScreenLaunchBusy(scope, error, busy, personalName, longState, intState, block)
        }
    }
}

/** 标记忙、清掉旧错误，在 [scope] 里跑一步注销操作。 */
@Suppress("UNCHECKED_CAST")
internal fun deactivateScreenLaunchBusy(
    scope: CoroutineScope,
    error: MutableState<Any?>,
    busy: MutableState<Any?>,
    personalName: String,
    sentAt: MutableLongState,
    retryAfter: MutableIntState,
    block: suspend () -> Unit,
) {
    busy.value = true
    error.value = null
    scope.launch {
        runDeactivateBusy(block, personalName, error as MutableState<String?>, sentAt, retryAfter, busy as MutableState<Boolean>)
    }
}
