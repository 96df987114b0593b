/*
 * Wraps arbitrary content in a full-size box that the user can zoom and pan by touch, with every
 * transform held by one remembered ZoomState. Two pointer handlers read the same touch stream: one
 * turns taps into callbacks and double taps into an animation launched on the composition scope,
 * and the other tracks pinches, slop-gated single-finger drags and release velocity. Gesture
 * positions are passed to the state as offsets from the box centre, which matches the default
 * centre transform origin of the graphics layer that draws the content. The box size comes from
 * layout and the image size comes from the content.
 */
package im.app.ui.chat

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import im.core.presentation.Vec

import kotlin.math.abs

import kotlinx.coroutines.launch

/**
 * Control points (0.2, 0.85) and (0.25, 1) make the curve rise steeply at first and flatten as it
 * nears 1.
 */
val ZOOM_EASING = CubicBezierEasing(0.2f, 0.85f, 0.25f, 1f)

/**
 * Pinch-zoomable container. The content lambda receives an `onImageSize`
 * callback that reports the intrinsic image size to the zoom state;
 * non-positive sizes are ignored.
 */
@Composable
fun ZoomableImage(
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {},
    onLongPress: () -> Unit,
    content: @Composable BoxScope.(onImageSize: (Float, Float) -> Unit) -> Unit,
) {
    // Every animation launched here is first preceded by state.stop() and then stored in
    // state.job.
    val scope = rememberCoroutineScope()
    // The composable keeps this one instance across recompositions, and the size callbacks, both
    // gesture handlers and the graphics layer all share it.
    val state = remember { ZoomState() }
    // Tap callbacks are read through updated state so the pointerInput
    // block (keyed on Unit) always calls the latest lambdas.
    val onTapState = rememberUpdatedState(onTap)
    val onLongPressState = rememberUpdatedState(onLongPress)
    val density = LocalDensity.current
    // The fling check below compares against half this value in px per second, so at density 3 a
    // fling needs 750 px/s on either axis.
    val flingThresholdPx = with(density) { 500.dp.toPx() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { state.box = Size(it.width.toFloat(), it.height.toFloat()) }
            .pointerInput(Unit) {
                detectTapGestures(
                    onDoubleTap = { tap ->
                        state.stop()
                        state.job = scope.launch {
                            // The tap is converted to an offset from the box centre, so in a
                            // 1000×2000 box a tap at (700, 500) becomes (200, -1500).
                            state.doubleTap(tap - Offset(size.width / 2f, size.height / 2f))
                        }
                    },
                    onLongPress = { onLongPressState.value() },
                    onTap = { onTapState.value() },
                )
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    state.stop()

                    val tracker = VelocityTracker()
                    // Rebuilt from per-event deltas of the first finger, so the velocity stays
                    // continuous even when other fingers join or move.
                    var current = down.position
                    tracker.addPosition(down.uptimeMillis, current)

                    // Pinch centroids use the same centre-relative convention as double taps.
                    val center = Offset(size.width / 2f, size.height / 2f)
                    // Once true, this stays set for the rest of the gesture, so lifting one finger
                    // after a pinch never turns into a pan or fling.
                    var pinched = false
                    var panned = false
                    var accumulated = Offset.Zero

                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        // Single-finger pan tracking (for fling). Reads
                        // position via previous/current so we can keep
                        // tracking even when another pointer also moves.
                        val primaryChange = event.changes.firstOrNull { it.id == down.id }
                        if (primaryChange != null) {
                            current += primaryChange.position - primaryChange.previousPosition
                            tracker.addPosition(
                                primaryChange.uptimeMillis,
                                current,
                            )
                        }

                        // The gesture ends only when no pointer is still pressed.
                        val active = event.changes.filter { it.pressed }
                        if (active.isEmpty()) break

                        // This is the average movement of the pressed pointers in this event.
                        val pan = event.calculatePan()
                        if (active.size >= 2) {
                            // 2+ pointers: always pinch.
                            val centroid = event.calculateCentroid(useCurrent = true)
                            if (centroid != Offset.Unspecified) {
                                val zoom = event.calculateZoom()
                                state.pinch(pan, centroid - center, zoom)
                            }
                            // Consume so parent containers don't also
                            // handle the pinch.
                            event.changes.forEach { it.consume() }
                            pinched = true
                        } else {
                            // Single-finger pan only when zoomed in.
                            if (state.scale > 1.01f && !pinched) {
                                // This is used only to test the slop; with an 8 px slop, three 3
                                // px moves cross it on the third event.
                                accumulated += pan
                                // Once the touch slop is crossed, keep
                                // panning for the rest of the gesture.
                                if (panned || accumulated.getDistance() > viewConfiguration.touchSlop) {
                                    panned = true
                                    state.panBy(pan)
                                    // Consume so parent containers don't
                                    // also take this drag.
                                    event.changes.forEach { it.consume() }
                                }
                            }
                        }
                    }

                    // This is the velocity of the first finger only, in px per second.
                    val velocity = tracker.calculateVelocity()
                    // A pinch always ends with a settle, however fast the fingers were moving when
                    // they lifted.
                    if (pinched) {
                        // A drag that never crossed the slop, or that is released slowly, launches
                        // no animation.
                        state.job = scope.launch { state.settle() }
                    } else if (panned &&
                        (abs(velocity.x) > flingThresholdPx / 2 || abs(velocity.y) > flingThresholdPx / 2)
                    ) {
                        state.job = scope.launch {
                            state.fling(Offset(velocity.x, velocity.y))
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The layer scales about its centre by default, which is why positions are
                    // passed as offsets from the centre.
                    scaleX = state.scale
                    scaleY = state.scale
                    translationX = state.offset.x
                    translationY = state.offset.y
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Only positive widths and heights reach the state, so a zero or unknown size keeps
            // the previous value.
            content { w, h ->
                if (w > 0 && h > 0) {
                    state.imageSize = Size(w, h)
                }
            }
        }
    }
}

/** Offset (px) → Vec bridge. */
val Offset.vec: Vec
    get() = Vec(x, y)
