/*
 * Re-runs one of two watermark composables, handing the captured state and modifier to it together
 * with the composer it receives, so Compose can recompose that composable alone.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function2

// `$number` selects which composable is restarted: 0 is the toggle, anything else the preview.
public class PhotoStampLambda1(
    private val `$state`: WatermarkState,
    private val `$modifier`: Modifier,
    `$first`: Int,
    private val `$number`: Int
) : Function2<Composer, Int, Unit> {
  /**
   * The incoming p2 is ignored; each branch passes its own fixed changed-flags value through
   * updateChangedFlags instead.
   */
  public override fun invoke(p1: Composer, p2: Int): Unit {
    when (`$number`) {
      0 -> {
        (::WatermarkToggle as (WatermarkState, Modifier, Composer, Int) -> Unit)(
        `$state` ,
        `$modifier` ,
        p1 ,
        updateChangedFlags(1)
      )
      }
      else -> {
        (::WatermarkPreview as (WatermarkState, Modifier, Composer, Int) -> Unit)(
        `$state` ,
        `$modifier` ,
        p1 ,
        updateChangedFlags(49)
      )
      }
    }
  }
}
