/*
 * Decides, when a vertical drag on the sheet ends, whether to close it or slide it back, working
 * on the drag offset and measured height that the sheet content keeps updated.
 */
package im.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

// Dismisses the sheet when it is dragged past a quarter of its height or flung fast enough,
// otherwise animates the drag offset back to zero.
internal class SheetDragEnd(
    private val sheetScope: ImBottomSheetScope,
    private val drag: MutableFloatState,
    private val sheetHeight: MutableFloatState,
) : suspend (CoroutineScope, Float) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, velocity: Float) {
        // On an 800 px sheet a drag past 200 px dismisses. Only a downward fling counts toward the
        // velocity limit, because an upward one is negative.
        if (drag.value > sheetHeight.value / 4 || velocity > 1800f) {
            sheetScope.dismiss()
        } else {
            Animatable(drag.value).animateTo(0f, tween(180, easing = SHEET_IN)) {
                drag.value = value
            }
        }
    }
}
