/*
 * Acts only when acceptAt holds a positive value and the call state is still INCOMING, then hands
 * off to accept along with the launcher and the current call.
 */
package im.app.call

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

// Once an accept has been requested and the call is still ringing,
// accept it.
internal fun callScreenAcceptEffect(calls: CallManager, acceptAt: MutableState<Long>, context: Context, permissions: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>, current: CallManager.Ui?) {
    // Zero or a negative value means no accept is pending.
    if (acceptAt.value > 0) {
        // With no call state at all, it returns without accepting.
        val phase = calls.state.value?.phase ?: return
        if (phase == CallManager.Phase.INCOMING) accept(context, calls, permissions, current)
    }
}
