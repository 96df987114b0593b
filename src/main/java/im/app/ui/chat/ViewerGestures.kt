/*
 * Interprets one touch sequence in the fullscreen image pager. The first pointer's movement feeds
 * a velocity tracker. The first movement past touch slop fixes a mode: page, pan, pinch, dismiss
 * or ignore. Each later event then goes to the pager, the zoom state or the dismiss offset, as
 * that mode directs. On release the mode picks a follow-up animation, launched in the given scope
 * and stored in the settle, zoom or dismiss job so the next gesture can cancel it, while
 * settlePage chooses a neighbouring page.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.Velocity

import androidx.compose.ui.input.pointer.util.VelocityTracker

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles one pointer gesture in the fullscreen viewer: paging, pinch zoom, panning a zoomed
 * image and dragging down to dismiss.
 */
internal suspend fun AwaitPointerEventScope.viewerGestures(
    zoom: ZoomState,
    dismiss: DismissDrag,
    pager: PagerState,
    page: Int,
    zoomable: Boolean,
    scope: CoroutineScope,
    settle: PagerSettle,
    flingVelocity: Float,
    pageFlingVelocity: Float,
    onDismiss: () -> Unit,
) {
    val change = awaitFirstDown(requireUnconsumed = false)
    // A down already consumed elsewhere ends the gesture before any shared state is changed.
    if (change.isConsumed) return

    // The pager counts as settling while a previous settle job runs or while it rests between
    // pages. Such a gesture can only page or be ignored, and it never pinches.
    val settling = settle.job?.isActive == true ||
        abs(pager.currentPageOffsetFraction) > 0.001f
    settle.job?.cancel()
    settle.job = null
    val slop = viewConfiguration.touchSlop
    val track = VelocityTracker()
    var lastPos = change.position
    track.addPosition(change.uptimeMillis, lastPos)
    val size = this@viewerGestures.size
    val center = Offset(size.width / 2f, size.height / 2f)
    // When a settle is caught mid-animation, the page it was heading for becomes the base for the
    // next settle; otherwise the current page is used.
    val pagerTarget = if (settling) settle.target ?: pager.currentPage
    else pager.currentPage
    // This is the pager position at touch down, for example 3.4 when 40% past page 3. settlePage
    // subtracts it to get how far this gesture moved the pager.
    val pagerOffset = pager.currentPage + pager.currentPageOffsetFraction

    zoom.stop()
    dismiss.job?.cancel()

    var mode = Mode.NONE
    var drag = Offset.Zero
    var pagedDelta = 0f
    do {
        val event = awaitPointerEvent(PointerEventPass.Main)
        event.changes.firstOrNull { it.id == change.id }?.let {
            // Summing the deltas of the first pointer alone keeps the tracked path continuous even
            // when other fingers are added or lifted.
            lastPos += it.position - it.previousPosition
            track.addPosition(it.uptimeMillis, lastPos)
        }
        val down = event.changes.filter { it.pressed }
        if (down.isEmpty()) {
            if (settling) event.changes.forEach { it.consume() }
            val vel = track.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE))
            when (mode) {
                Mode.NONE, Mode.IGNORE -> {
                    if (settling) settlePage(
                        pagerTarget,
                        pager,
                        pagerOffset,
                        pageFlingVelocity,
                        settle,
                        scope,
                        0f
                    )
                }

                Mode.DISMISS -> {
                    val dy = dismiss.offset.y
                    val h = dismiss.height
                    // Dismiss on a downward fling with any downward offset, or on a drag past 12%
                    // of the height, for example 130 px of 1000. A fast upward fling always
                    // springs back.
                    if (!(vel.y < -flingVelocity) &&
                        ((vel.y > flingVelocity && dy > 0f) || dy > h * 0.12f)
                    ) {
                        onDismiss()
                    } else {
                        val startOffset = dismiss.offset
                        dismiss.job = scope.launch { animateDismissBack(dismiss, startOffset) }
                    }
                }

                Mode.PAN, Mode.PAGE -> {
                    // If a pan pushed the pager, it must still settle. Otherwise a release faster
                    // than half the fling threshold flings the zoomed image.
                    if (pagedDelta != 0f || mode == Mode.PAGE) {
                        settlePage(
                            pagerTarget,
                            pager,
                            pagerOffset,
                            pageFlingVelocity,
                            settle,
                            scope,
                            vel.x
                        )
                    } else if (abs(vel.x) > flingVelocity / 2 || abs(vel.y) > flingVelocity / 2) {
                        zoom.job = scope.launch { zoom.fling(Offset(vel.x, vel.y)) }
                    }
                }

                Mode.PINCH -> {
                    zoom.job = scope.launch { zoom.settle() }
                }
            }
            return
        }
        // Pinch can start only before any paging has happened in this gesture, and it replaces pan
        // or ignore once a second finger is down.
        if (zoomable && down.size >= 2 && !settling && pagedDelta == 0f &&
            (mode == Mode.NONE || mode == Mode.PAN || mode == Mode.IGNORE)
        ) {
            mode = Mode.PINCH
        }
        val pan = event.calculatePan()

        when (mode) {
            Mode.NONE -> {
                drag += pan
                if (drag.getDistance() > slop) {
                    mode = when {
                        // Checks run in order. A drag that is mostly vertical on a page that is
                        // not current, or an upward one, is ignored.
                        settling -> if (abs(drag.x) > abs(drag.y)) Mode.PAGE else Mode.IGNORE
                        zoom.scale > 1.01f -> Mode.PAN
                        page != pager.currentPage -> Mode.IGNORE
                        abs(drag.x) > abs(drag.y) -> Mode.PAGE
                        drag.y > 0f -> Mode.DISMISS
                        else -> Mode.IGNORE
                    }
                    if (mode == Mode.DISMISS) dismiss.active = true
                }
            }

            Mode.PAGE -> {
                // dispatchRawDelta returns what was actually scrolled, so pagedDelta holds the net
                // pager movement, positive when the finger moves left.
                pagedDelta += pager.dispatchRawDelta(-pan.x)
                event.changes.forEach { it.consume() }
            }

            Mode.DISMISS -> {
                dismiss.offset += pan
                event.changes.forEach { it.consume() }
            }

            Mode.PINCH -> {
                val centroid = event.calculateCentroid()
                if (centroid != Offset.Unspecified) {
                    val zoomChange = event.calculateZoom()
                    // The centroid is passed relative to the view centre.
                    zoom.pinch(pan, centroid - center, zoomChange)
                }
                event.changes.forEach { it.consume() }
            }

            Mode.PAN -> {
                val dx = pan.x
                // Undo any pager scroll from this gesture before the zoomed image pans again
                val overscroll = if (pagedDelta == 0f) {
                    dx
                } else {
                    // Example: with pagedDelta 30 and dx 10, rest is 20, so the pager scrolls back
                    // 10 and the image stays put. With dx 50, rest is -20, so the pager returns by
                    // 30 and the image pans 20.
                    val rest = pagedDelta - dx
                    if (rest * pagedDelta > 0f) {
                        pagedDelta += pager.dispatchRawDelta(-dx)
                        0f
                    } else {
                        pagedDelta += pager.dispatchRawDelta(-pagedDelta)
                        -rest
                    }
                }
                val left = zoom.panBy(pan.copy(x = overscroll))
                // Whatever x panBy returns goes to the pager, so panning past the image edge
                // scrolls toward a neighbour.
                if (left != 0f) pagedDelta += pager.dispatchRawDelta(-left)
                event.changes.forEach { it.consume() }
            }

            Mode.IGNORE -> {
                // Consuming here keeps other handlers from reacting to a gesture this one has
                // claimed.
                event.changes.forEach { it.consume() }
            }
        }
    } while (true)
}

/**
 * Picks the page to settle on from how far the pager moved since the gesture began and the
 * fling velocity, staying within one page of [page], then animates the pager there.
 */
private fun settlePage(
    page: Int,
    pager: PagerState,
    from: Float,
    fling: Float,
    settle: PagerSettle,
    scope: CoroutineScope,
    velocityX: Float,
) {
    // Moves the position into the frame of page. From 3.6 to 3.4 with page 4 gives 3.8, so
    // pageDistance is -0.2 and the target becomes 3.
    val position = pager.currentPage + pager.currentPageOffsetFraction - from + page
    val target =
        if (pager.pageCount > 0) {
            val pageDistance = position - page

            val target = when {
                // A fling past the threshold moves one page in its direction, unless the drag
                // already went past page that way.
                velocityX < -fling -> if (pageDistance < 0f) page else page + 1
                velocityX > fling -> if (pageDistance > 0f) page else page - 1
                pageDistance >= 0.1f -> page + 1
                pageDistance <= -0.1f -> page - 1
                else -> page
            }.coerceIn(
                max(0, page - 1),
                min(pager.pageCount - 1, page + 1),
            ).coerceIn(0, pager.pageCount - 1)
            target
        } else {
            // With no pages the pager is sent to 0.
            0
        }
    settle.target = target
    settle.job = scope.launch {
        pager.animateScrollToPage(target)
        // This line runs only if the animation completes. A cancelled one leaves the target for
        // the interrupting gesture to read.
        settle.target = null
    }
}
