/*
 * Installs tap handling for one viewer page, with separate gesture sets for video and images.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectViewerTaps(
  video: Boolean,
  onLongPress: () -> Unit,
  controls: VideoControls,
  zoom: ZoomState,
  scope: CoroutineScope,
  onTap: () -> Unit,
) {
  // Video pages register no double tap, so a single tap toggles the controls at once.
  if (video) detectTapGestures(onLongPress = { onLongPress() }, onTap = { controls.showOrToggle() })
  else detectTapGestures(
    onDoubleTap = { scope.launch { zoomOnDoubleTap(zoom, it, this@detectViewerTaps) } },
    onLongPress = { onLongPress() },
    onTap = { onTap() },
  )
}
