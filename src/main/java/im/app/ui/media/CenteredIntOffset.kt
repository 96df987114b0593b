/*
 * Gives a pixel offset for content centred on a point by subtracting half its size from both axes;
 * the density argument is ignored.
 */
package im.app.ui.media

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import kotlin.math.roundToInt

/** Places content at [offset] shifted up and left by [half], rounded to whole pixels. */
private class CenteredIntOffset(
  private val offset: Offset,
  private val half: Float,
) : (Density) -> IntOffset {
  /**
   * For example, offset (10.4, 20.6) with half 5 gives IntOffset(5, 16).
   */
  override fun invoke(density: Density): IntOffset = IntOffset(
    (offset.x - half).roundToInt(),
    (offset.y - half).roundToInt(),
  )
}
