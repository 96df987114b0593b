/*
 * Re-runs one of two watermark composables, handing the captured state and modifier to it together
 * with the composer it receives, so Compose can recompose that composable alone.
 */
package im.app.ui.media

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import im.app.ui.theme.Im
import kotlin.jvm.functions.Function2

// `$number` selects which composable is restarted: 0 is the toggle, anything else the preview.
public class PhotoStampLambda1(
    private val `$state`: WatermarkState,
    private val `$modifier`: Modifier,
    `$first`: Int,
    private val `$number`: Int
) : Function2<ComposerImpl, Int, Unit> {
  /**
   * The incoming p2 is ignored; each branch passes its own fixed changed-flags value through
   * updateChangedFlags instead.
   */
  public override fun invoke(p1: ComposerImpl, p2: Int): Unit {
    when (`$number`) {
      0 -> {
        Im.WatermarkToggle(
        `$state` ,
        `$modifier` ,
        p1 ,
        AnchoredGroupPath.updateChangedFlags(1)
      )
      }
      else -> {
        Im.WatermarkPreview(
        `$state` ,
        `$modifier` ,
        p1 ,
        AnchoredGroupPath.updateChangedFlags(49)
      )
      }
    }
  }
}
