/*
 * Animates an overlay page's visibility between 0 and 1, closing in 220 ms and opening in 300 ms.
 */
package im.app.ui.media

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateOverlayPage(
    closing: Boolean,
    shown: Animatable<Float, AnimationVector1D>,
    onClosed: () -> Unit,
) {
    if (closing) {
        shown.animateTo(0f, tween(220, easing = EASING))
        // animateTo suspends until the animation ends, so onClosed runs only once the page is
        // fully hidden.
        onClosed()
    } else {
        shown.animateTo(1f, tween(300, easing = EASING))
    }
}
