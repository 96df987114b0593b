/*
 * Fades the background in by animating appear to 1 over 260 ms.
 */
package im.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween

/** 进入时淡入背景。 */
internal suspend fun animateAppear(appear: Animatable<Float, *>) {
    appear.animateTo(1f, tween(260, easing = EASING))
}
