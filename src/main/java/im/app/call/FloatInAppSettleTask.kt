/*
 * Wraps the settle routine as a no-argument callback that holds both axis animatables, their
 * bounds, the coroutine scope and the size state.
 */
package im.app.call

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.CoroutineScope

// Moves the floating window back into bounds with animation.
class FloatInAppSettleTask(
    private val x: Animatable<Float, AnimationVector1D>,
    private val minX: Int,
    private val maxX: Int,
    private val y: Animatable<Float, AnimationVector1D>,
    private val minY: Int,
    private val maxY: Int,
    private val scope: CoroutineScope,
    private val state: MutableState<IntSize>,
    private val classId: Int,
) : Function0<Any> {
    /**
     * Both branches make the identical call with true as the last argument, so classId never
     * changes the outcome.
     */
    override fun invoke(): Any = if (classId != 0) {
        settle(true, x, minX, maxX, y, minY, maxY, scope, state)
        Unit
    } else {
        settle(true, x, minX, maxX, y, minY, maxY, scope, state)
        Unit
    }
}
