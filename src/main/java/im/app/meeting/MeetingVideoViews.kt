/*
 * The meeting's video views outside the grid: one stream bound to a video view, the same stream
 * full screen with pinch zoom and pan, and the in-app float of a minimized meeting (the speaker's
 * tile; a tap goes back to the meeting).
 */
package im.app.meeting

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tencent.rtmp.ui.TXCloudVideoView
import im.app.AccountSession
import im.app.call.FloatInApp

/**
 * The view is remembered per slot. When the slot or manager changes, or the view leaves
 * composition, onDispose removes it from manager.views and calls applyVideo before any rebinding,
 * the same pattern Tile uses.
 */
@Composable
fun TileVideo(manager: MeetingManager, slot: MeetingManager.ViewSlot) {
    val ctx = LocalContext.current
    val view = remember(slot) { TXCloudVideoView(ctx) }
    DisposableEffect(manager, slot) {
        manager.bindView(view, slot)
        onDispose {
            manager.views.remove(view)
            manager.applyVideo()
        }
    }
    AndroidView({ view }, Modifier.fillMaxSize())
}

@Composable
fun ZoomableVideo(manager: MeetingManager, slot: MeetingManager.ViewSlot, onClose: () -> Unit) {
    // Scale and offsets start at 1 and 0. MeetingZoomPanHandler updates them from each gesture,
    // and graphicsLayer reads them.
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    val zoomPan = remember { MeetingZoomPanHandler(scale, offsetX, offsetY) }
    // System back closes the full-screen view, the same as a tap.
    BackHandler(onBack = onClose)
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(Unit) { detectTransformGestures { _, pan, zoom, rotation -> zoomPan(zoom, pan, rotation) } }
            .pointerInput(Unit) { detectTapGestures { onClose() } },
    ) {
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offsetX.floatValue
                translationY = offsetY.floatValue
            },
        ) { TileVideo(manager, slot) }
    }
}

@Composable
fun MeetingFloatInApp(session: AccountSession) {
    val m = session.meetings
    val u = m.state.collectAsStateWithLifecycle().value
    val min by m.minimized.collectAsStateWithLifecycle()
    // The float shows only while minimized with a meeting state; otherwise nothing is drawn.
    if (!min || u == null) return
    val names = u.meeting.members.associate { it.userId to it.name }
    // The float shows the first speaking member, or the user's own tile when nobody is speaking.
    val tenant = u.speaking.firstOrNull() ?: u.selfId
    // Tapping the float brings the meeting screen back.
    FloatInApp(onTap = { m.showMeetingScreen() }) {
        Box(Modifier.size(96.dp, 128.dp)) {
            // tap=false and a null onTap leave the tile with no click handler of its own, so the
            // float's onTap gets the tap.
            Tile(m, u, tenant, names, u.selfId, MeetingEngine.Stream.SMALL, false, false, null)
        }
    }
}
