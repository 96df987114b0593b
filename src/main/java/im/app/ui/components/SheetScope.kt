/*
 * Lets sheet content close its sheet by animating the shared progress to 0 and then running a
 * callback. The shared closing flag turns repeated requests into no-ops.
 */
package im.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SheetScope(
    private val onDismissState: MutableState<(() -> Unit)?>,
    private val scope: CoroutineScope,
    private val closing: MutableState<Boolean>,
    private val progress: Animatable<Float, AnimationVector1D>,
) {
    /**
     * Both then and the stored dismiss listener run only after the close animation, with then
     * first.
     */
    fun dismiss(then: (() -> Unit)? = null) = close { then?.invoke(); onDismissState.value?.invoke() }

    fun close(after: () -> Unit) {
        if (closing.value) return
        closing.value = true
        scope.launch {
            progress.animateTo(0f, tween(220, easing = SHEET_OUT))
            after()
        }
    }
}

/** The scope sheet content receives; ImBottomSheet hands it out. */
typealias ImBottomSheetScope = SheetScope

typealias ImSheetScope = SheetScope
