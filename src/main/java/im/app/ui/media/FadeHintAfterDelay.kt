/*
 * Waits 3 s and then animates the hint to 0 over 400 ms; cancelling the coroutine during the wait
 * skips the fade.
 */
package im.app.ui.media

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Fade out the hint 3 s after it's shown. */
internal suspend fun fadeHintAfterDelay(hint: Animatable<Float, AnimationVector1D>) {
    delay(3000); hint.animateTo(0f, tween(400))
}
