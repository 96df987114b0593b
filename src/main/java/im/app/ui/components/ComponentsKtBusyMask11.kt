/*
 * Waits 300 ms and then sets the shared shown state to true. If the coroutine is cancelled during
 * the delay, the state is never set.
 */
package im.app.ui.components

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Shows the busy mask only after a short delay
class ComponentsKtBusyMask11(
    @JvmField val `$shown$delegate`: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(300L)
        val rowHeight = ROW_HEIGHT
        `$shown$delegate`.value = true
    }
}
