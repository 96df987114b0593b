/*
 * Hosts the sheet body by composing ImBottomSheetBodyContent inside KeepDensity(pageDensity).
 * Every animation and state holder passes through unchanged, so this body shares the same
 * Animatable, MutableState objects and SheetScope with the code that built it.
 */
package im.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import im.app.ui.theme.KeepDensity

private class ImBottomSheetBody(
    private val pageDensity: Density,
    private val density: Density,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val sheetFocused: MutableState<Boolean>,
    private val closing: MutableState<Boolean>,
    private val frozenBottom: MutableState<Int?>,
    private val sheetHeight: MutableFloatState,
    private val scrim: androidx.compose.ui.graphics.Color,
    private val dismissOnScrim: Boolean,
    private val cancelableState: MutableState<Boolean>,
    private val cancelable: Boolean,
    private val sheetScope: SheetScope,
    private val drag: MutableFloatState,
    private val content: @Composable ColumnScope.(SheetScope) -> Unit,
) {
    @Composable
    operator fun invoke() {
        KeepDensity(pageDensity) {
            // Arguments are forwarded in constructor order; pageDensity goes only to KeepDensity,
            // while the separate density value reaches the content.
            ImBottomSheetContent(density, progress, sheetFocused, closing, frozenBottom, sheetHeight, scrim, dismissOnScrim, cancelableState, cancelable, sheetScope, drag, content)()
        }
    }
}
