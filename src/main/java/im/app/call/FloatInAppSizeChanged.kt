/*
 * Handles a size report by writing the IntSize into shared state and then calling the settle
 * routine with the same offsets, bounds, scope and state.
 */
package im.app.call

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.CoroutineScope

// Stores the new window size and moves the floating window back into bounds without animation.
class FloatInAppSizeChanged(
    private val state: MutableState<IntSize>,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val minX: Int,
    private val maxX: Int,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val minY: Int,
    private val maxY: Int,
    private val scope: CoroutineScope,
) : Function1<Any?, Any> {
    override fun invoke(p1: Any?): Any {
        // The state is written before settle runs, and settle is handed this same state object.
        state.value = p1 as IntSize
        // The last argument is false here; FloatInAppSettleTask makes the same call with true.
        settle(false, offsetX, minX, maxX, offsetY, minY, maxY, scope, state)
        return Unit
    }
}
