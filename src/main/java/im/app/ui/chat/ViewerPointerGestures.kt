/*
 * Converts the dismiss and flick thresholds from dp to pixels and passes them to viewerGestures
 * with the pager, zoom and drag state.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.viewerPointerGestures(
  zoom: ZoomState,
  pager: PagerState,
  page: Int,
  dismiss: DismissDrag,
  settle: PagerSettle,
  scope: CoroutineScope,
  density: Density,
  video: Boolean,
  onDismiss: () -> Unit,
) {
  // Computed on each call so the thresholds follow density: at 2.75, 500.dp is 1375 px and 200.dp
  // is 550 px.
  val dismissPx = with(density) { 500.dp.toPx() }
  val flickPx = with(density) { 200.dp.toPx() }
  awaitEachGesture {
    viewerGestures(
      settle = settle,
      pager = pager,
      zoom = zoom,
      dismiss = dismiss,
      zoomable = !video,
      page = page,
      scope = scope,
      flingVelocity = dismissPx,
      onDismiss = onDismiss,
      pageFlingVelocity = flickPx,
    )
  }
}
