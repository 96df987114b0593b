/*
 * Passes a release velocity to the zoom fling as an Offset.
 */
package im.app.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Velocity

private suspend fun flingViewerZoom(zoom: ZoomState, velocity: Velocity) {
  zoom.fling(Offset(velocity.x, velocity.y))
}
