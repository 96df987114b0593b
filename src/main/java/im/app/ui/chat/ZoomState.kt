/*
 * Holds pan-and-zoom state for an image shown inside a box. Scale and offset are Compose state, so
 * anything reading them recomposes as gestures change them. Live gestures go through panBy and
 * pinch; settle, doubleTap and fling then animate toward limits derived from the fitted image
 * size. The job field lets a caller keep one running animation and cancel it through stop before
 * starting another.
 */
package im.app.ui.chat

import androidx.compose.animation.core.FloatExponentialDecaySpec
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import im.core.presentation.OrgTree
import im.core.presentation.Vec
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class ZoomState {
    var job: Job? = null
    var scale by mutableFloatStateOf(1f)
    /**
     * neverEqualPolicy makes every assignment notify readers, even when the new value equals the
     * old one.
     */
    var offset by mutableStateOf(Offset.Zero, neverEqualPolicy())
    var box    by mutableStateOf(Size.Zero, neverEqualPolicy())
    var imageSize by mutableStateOf(Size.Zero, neverEqualPolicy())

    /**
     * The image scaled to fit inside the box with its aspect ratio kept: a 1000x500 image in a
     * 400x400 box gives k = 0.4 and 400x200. Any zero or negative dimension falls back to the box
     * size.
     */
    val fitted get() = run {
        val w = imageSize.width;  val h = imageSize.height
        val cw = box.width;       val ch = box.height
        if (w <= 0f || h <= 0f || cw <= 0f || ch <= 0f) return@run Vec(cw, ch)
        val k = min(cw / w, ch / h); Vec(w * k, h * k)
    }
    /**
     * Twice the scale at which the fitted image covers the box, but never below 4: 400x200 in
     * 400x400 gives max(1, 2) = 2, so 2 * 2 = 4.
     */
    val maxScale: Float get() {
        val f = fitted;  val cw = box.width;  val ch = box.height
        return max(4f, 2f * (if (f.x <= 0f || f.y <= 0f) 1f else max(cw / f.x, ch / f.y)))
    }
    /**
     * Largest allowed offset on each axis at scale s, which is half the overhang past the box and
     * zero when the image fits. At s = 3 the 400x200 fit gives (400, 100).
     */
    fun bounds(s: Float): Vec {
        val f = fitted;  val cw = box.width;  val ch = box.height
        return Vec(max(0f, (f.x * s - cw) / 2f), max(0f, (f.y * s - ch) / 2f))
    }

    fun panBy(delta: Offset): Float {
        val current = offset.vec
        val step = delta.vec
        val b = bounds(scale)
        val wouldBe = Vec(current.x + step.x, current.y + step.y)
        val next = Vec(
            wouldBe.x.coerceIn(-b.x, b.x),
            wouldBe.y.coerceIn(-b.y, b.y),
        )
        offset = Offset(next.x, next.y)
        // Stays 0 while the move fits inside the bounds.
        return wouldBe.x - next.x // px horizontal pan rejected at limits.
    }

    fun pinch(pan: Offset, centroid: Offset, zoom: Float) {
        // Allows zooming out to 0.7 and over-zooming to 1.25 times maxScale during the gesture;
        // settle later pulls the scale back into 1..maxScale.
        val next = (scale * zoom).coerceIn(0.7f, maxScale * 1.25f)
        var nextOffset = OrgTree.zoomAround(scale, offset.vec, centroid.vec, next, pan.vec)
        scale = next
        // Below scale 1 the offset is not clamped; settle resets it to zero.
        if (next >= 1f) nextOffset = OrgTree.clamp(nextOffset, bounds(next))
        offset = Offset(nextOffset.x, nextOffset.y)
    }

    suspend fun doubleTap(position: Offset) {
        val target = when {
            // A scale within 0.01 of 1 still counts as unzoomed, so it zooms in rather than
            // resetting.
            scale > 1.01f -> 1f
            else -> {
                val fill = max(2f, OrgTree.fillScale(fitted, box.width, box.height))
                fill.coerceAtMost(max(4f, 2f * OrgTree.fillScale(fitted, box.width, box.height)))
            }
        }
        val nextOffset =
            if (target <= 1f) Vec.ZERO
            else OrgTree.clamp(OrgTree.zoomAround(scale, offset.vec, position.vec, target, Vec.ZERO), bounds(target))
        animateTo(target, Offset(nextOffset.x, nextOffset.y))
    }

    suspend fun settle() {
        // Pulls a pinch result back into 1..maxScale and scales the offset by the same factor
        // before clamping it to the new bounds.
        val target = scale.coerceIn(1f, maxScale)
        val nextOffset = when {
            target <= 1f -> Vec.ZERO
            else -> {
                val current = offset.vec;  val factor = target / scale
                val scaled = Vec(current.x * factor, current.y * factor)
                val bound = bounds(target)
                Vec(scaled.x.coerceIn(-bound.x, bound.x), scaled.y.coerceIn(-bound.y, bound.y))
            }
        }
        animateTo(target, Offset(nextOffset.x, nextOffset.y))
    }

    fun stop() {  // cancel the running job, if any
        job?.cancel()
        job = null
    }

    /**
     * Each axis decays in its own child coroutine and is clamped to the bounds taken at the start.
     * coroutineScope returns only after both axes stop.
     */
    suspend fun fling(velocity: Offset) {
        coroutineScope {
            val bound = bounds(scale)
            launch {
                animateDecay(offset.x, velocity.x, FloatExponentialDecaySpec()) { value, _ ->
                    offset = offset.copy(x = value.coerceIn(-bound.x, bound.x))
                }
            }
            launch {
                animateDecay(offset.y, velocity.y, FloatExponentialDecaySpec()) { value, _ ->
                    offset = offset.copy(y = value.coerceIn(-bound.y, bound.y))
                }
            }
        }
    }

    suspend fun animateTo(target: Float, targetOffset: Offset) {
        val startScale = scale;  val startOffset = offset
        // Moves scale and offset linearly from their start values over 220 ms as value runs from 0
        // to 1.
        Animatable(0f).animateTo(1f, tween(220, easing = ZOOM_EASING)) {
            scale = value * (target - startScale) + startScale
            offset = startOffset + (targetOffset - startOffset) * value
        }
    }

}
