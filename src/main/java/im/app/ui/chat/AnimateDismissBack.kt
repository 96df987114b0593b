/*
 * Eases a released dismiss drag back to zero offset over 220 ms.
 */
package im.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset

internal suspend fun animateDismissBack(drag: DismissDrag, from: Offset) {
  try {
    // The fraction runs from 1 to 0, scaling from.
    Animatable(1f).animateTo(0f, tween(220, easing = EASING)) { drag.offset = from * value }
  } finally {
    // Cleared even if the animation is cancelled.
    drag.active = false
  }
}
