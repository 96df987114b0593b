/*
 * Converts the dismiss and flick thresholds from dp to pixels and passes them to viewerGestures
 * with the pager, zoom and drag state.
 */
package im.app.ui.chat

import androidx.compose.foundation.pager.DefaultPagerState
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.internal.ContextScope

private suspend fun SuspendingPointerInputModifierNodeImpl.viewerPointerGestures(
  zoom: ZoomState,
  pager: DefaultPagerState,
  page: Int,
  dismiss: DismissDrag,
  settle: PagerSettle,
  scope: ContextScope,
  density: Density,
  video: Boolean,
  onDismiss: () -> Unit,
) {
  // Computed on each call so the thresholds follow density: at 2.75, 500.dp is 1375 px and 200.dp
  // is 550 px.
  val dismissPx = with(density) { 500.dp.toPx() }
  val flickPx = with(density) { 200.dp.toPx() }
  viewerGestures(
    settle = settle,
    pager = pager,
    zoom = zoom,
    dismiss = dismiss,
    zoomable = !video,
    page = page,
    scope = scope,
    dismissPx = dismissPx,
    onDismiss = onDismiss,
    flickPx = flickPx,
  )
}
