/*
 * Shared page-transition motion: a 300 ms tween whose cubic easing starts steeply and settles
 * gently, plus a black underlay colour.
 */
package im.app

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.Color

object PageMotion {
    val EASING: CubicBezierEasing = CubicBezierEasing(0.2f, 0.85f, 0.25f, 1f)
    val UNDERLAY: Color = Color.Black
    /**
     * Builds a new TweenSpec on each call.
     */
    fun <T> spec(): TweenSpec<T> = tween(300, easing = EASING)
}
