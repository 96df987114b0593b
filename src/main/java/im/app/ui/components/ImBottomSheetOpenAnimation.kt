/*
 * Plays the sheet's entry animation once by moving progress to 1 over 280 ms with SHEET_IN easing.
 */
package im.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.first

internal class ImBottomSheetOpenAnimation(
    private val progress: Animatable<Float, AnimationVector1D>,
    private val sheetHeight: MutableFloatState,
) {
    suspend fun run() {
        // Waits for a measured sheet height and two frames before animating in
        val flow = snapshotFlow { sheetHeight.floatValue }
        // first returns on the first positive height, so if the height never becomes positive, run
        // stays suspended and the sheet never animates in.
        flow.first { it > 0f }
        withFrameNanos { }
        withFrameNanos { }
        // The duration is fixed at 280 ms whatever value progress starts from.
        progress.animateTo(1f, tween(durationMillis = 280, easing = SHEET_IN))
    }
}
