/*
 * Runs a decay animation from velocity vel and scrolls by each frame's change in decayed offset.
 */
package im.app.ui.media

import androidx.compose.animation.core.FloatExponentialDecaySpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.foundation.gestures.ScrollScope

// 惯性衰减
internal suspend fun ScrollScope.flingDecay(vel: Float) {
    // last holds the previous total offset, so each frame scrolls only the new distance; totals of
    // 10 then 25 scroll 10 then 15.
    var last = 0f
    animateDecay(0f, vel, FloatExponentialDecaySpec()) { delta, _ ->
        val d = delta - last; last = delta; scrollBy(d)
    }
}
