/*
 * Jumps the flash overlay straight to 0.7, then fades it to 0 over 250 ms for a brief shutter
 * blink.
 */
package im.app.ui.media

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Shutter flash on capture. */
internal suspend fun blinkCaptureFlash(blink: Animatable<Float, AnimationVector1D>) {
    blink.snapTo(0.7f); blink.animateTo(0f, tween(250))
}
