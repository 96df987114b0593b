/*
 * Resets zoom on every page except the settled one.
 */
package im.app.ui.chat

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.geometry.Offset

private fun resetZoomIfUnsettled(pager: PagerState, page: Int, zoom: ZoomState) {
  if (pager.settledPage != page) {
    // Stops first so no running animation overwrites the reset.
    zoom.stop()
    zoom.scale = 1f
    zoom.offset = Offset.Zero
  }
}
