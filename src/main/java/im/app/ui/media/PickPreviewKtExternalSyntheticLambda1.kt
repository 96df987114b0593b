/*
 * Picks one of three actions by classId. Branch 0 copies a shared scale and offset into a graphics
 * layer, and branch 1 resets both of them. Any other branch adds a drag delta to the float state.
 * The layer branch and the reset branch read and write the same two states, so a reset shows up on
 * the next layer pass.
 */
@file:Suppress("UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import im.app.ui.components.SHEET_IN

class PickPreviewKtExternalSyntheticLambda1 : (Any?) -> Unit {
    /**
     * The two-argument constructor always sets this to 2, which goes to the else branch of invoke.
     */
    val classId: Int
    val state: MutableState<*>
    val floatState: MutableFloatState

    constructor(state: MutableState<*>, floatState: MutableFloatState) {
        this.classId = 2
        this.state = state
        this.floatState = floatState
    }

    constructor(floatState: MutableFloatState, state: MutableState<*>, classId: Int) {
        this.classId = classId
        this.floatState = floatState
        this.state = state
    }

    override fun invoke(value: Any?) {
        when (classId) {
            0 -> {
                // Here value must be a GraphicsLayerScope and state must hold an Offset, or the
                // casts throw.
                val scope = value as GraphicsLayerScope
                scope.scaleX = floatState.floatValue
                scope.scaleY = floatState.floatValue
                scope.translationX = (state.value as Offset).x
                scope.translationY = (state.value as Offset).y
            }
            1 -> {
                // Resets the scale and the translation used by the graphics layer.
                floatState.floatValue = 1.0f
                (state as MutableState<Offset>).value = Offset.Zero
            }
            else -> {
                val delta = value as Float
                val easing: CubicBezierEasing = SHEET_IN
                // While the Boolean state is true the delta is dropped. Otherwise a value of 0.3
                // plus a delta of -0.5 gives -0.2, which is stored as 0.0.
                if (!(state.value as Boolean)) {
                    val updated = floatState.floatValue + delta
                    // Never goes below zero.
                    floatState.floatValue = if (updated < 0.0f) 0.0f else updated
                }
            }
        }
    }
}
