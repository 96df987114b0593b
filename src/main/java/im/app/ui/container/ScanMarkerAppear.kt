/*
 * Fades a marker in by animating appear to 1 over 200 ms, suspending until the animation ends or
 * is cancelled.
 */
package im.app.ui.container

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** 标记以 200ms 淡入。 */
internal suspend fun scanMarkerAppear(appear: Animatable<Float, AnimationVector1D>) {
    appear.animateTo(1f, tween(200))
}
