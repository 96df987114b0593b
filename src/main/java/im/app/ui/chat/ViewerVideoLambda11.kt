/*
 * Writes a float taken from the argument into the captured float state: branch 0 stores an
 * IntSize's width, branch 1 its height, and any other classId the current value of an Animatable,
 * which must be a Number.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableFloatState

import kotlin.Unit

internal class ViewerVideoLambda11(
    private val state: MutableFloatState,
    private val classId: Int
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val u = Unit
        return when (classId) {
            0 -> {
                val v = (p1 as androidx.compose.ui.unit.IntSize).width
                state.floatValue = v.toFloat()
                u
            }
            1 -> {
                val v = (p1 as androidx.compose.ui.unit.IntSize).height
                state.floatValue = v.toFloat()
                u
            }
            else -> {
                val init = ((p1 as androidx.compose.animation.core.Animatable<*, *>).value as Number).toFloat()
                state.floatValue = init
                u
            }
        }
    }
}
