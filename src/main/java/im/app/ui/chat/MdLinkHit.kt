/*
 * Works out which markdown link a touch lands on across several text targets inside one bubble.
 * Each Target registers its link spans, its latest text layout, its coordinates and a mapping from
 * layout offsets to raw offsets. On each press, observe() reads these targets and publishes the
 * hit through pressed and tapped. It clears both if the finger moves past touch slop, and pressed
 * also clears on lift.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp

import im.core.presentation.MdSpan

class MdLinkHit {
    /**
     * links and toRaw are lateinit and must be set before a press reaches this target; layout and
     * coords may stay null, and the target is then skipped.
     */
    class Target {
        lateinit var links: List<MdSpan>
        var layout: TextLayoutResult? = null
        var coords: LayoutCoordinates? = null
        /**
         * Maps an offset in the laid-out text to the offset space used by MdSpan start and end.
         */
        lateinit var toRaw: (Int) -> Int

        fun onPlaced(coordinates: LayoutCoordinates) {
            coords = coordinates
        }

        fun onLayout(result: TextLayoutResult) {
            layout = result
        }

        /** The typing cursor after the last character: 2dp wide and 0.7 of the line high, as TypingCursor. */
        fun drawCursor(scope: DrawScope, color: Color) {
            val l = layout ?: return
            val rect = l.getCursorRect(l.layoutInput.text.length)
            val h = rect.height * 0.7f
            with(scope) { drawRect(color, Offset(rect.left, rect.top + (rect.height - h) / 2), Size(2.dp.toPx(), h)) }
        }
    }

    /**
     * Press positions arrive relative to bubbleCoords, and a press counts only if inClip accepts
     * it against clipCoords.
     */
    var bubbleCoords: LayoutCoordinates? = null
    var clipCoords: LayoutCoordinates? = null
    val targets = HashMap<String, Target>()

    /**
     * neverEqualPolicy notifies readers on every assignment, even when the same key and span pair
     * is set again.
     */
    var pressed by mutableStateOf<Pair<String, MdSpan>?>(null, neverEqualPolicy())

    /**
     * Plain field, not observable state; it keeps the last hit after release until the next press
     * or a drag past slop.
     */
    var tapped: MdSpan? = null

    // Finds the link whose inline placeholder (grown by slop) contains the position, nearest center first.
    fun badgeAt(target: Target, layout: TextLayoutResult, position: Offset, slop: Float): MdSpan? {
        var best = Float.MAX_VALUE
        var span: MdSpan? = null
        for ((i, lhs) in layout.layoutInput.placeholders.withIndex()) {
            // Placeholder i pairs with placeholderRects[i]; a missing or null rect is skipped.
            val rect = layout.placeholderRects.getOrNull(i)?.inflate(slop) ?: continue
            if (!rect.contains(position)) continue
            val d = (rect.center - position).getDistance()
            if (d >= best) continue
            val offset = target.toRaw(lhs.start)
            // best only changes when a span starts exactly there, so a nearer placeholder without
            // a link cannot hide a farther one that has one.
            span = target.links.firstOrNull { it.start == offset } ?: continue
            best = d
        }
        return span
    }

    fun observe(): Modifier = Modifier.pointerInput(Unit) {
        awaitEachGesture {
            // The Initial pass with requireUnconsumed=false sees the press before children do,
            // even if one already consumed it, and nothing here consumes events.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val position = down.position
            // Coordinates of a detached node are treated as absent.
            val bubbleCoords = bubbleCoords?.takeIf { it.isAttached }
            val hit = if (bubbleCoords == null || !inClip(clipCoords, bubbleCoords, position)) {
                null
            } else {
                // The first target that yields a span wins, and HashMap iteration order gives
                // overlapping targets no defined priority.
                targets.firstNotNullOfOrNull { (k, target) ->
                    if (target.links.isEmpty()) return@firstNotNullOfOrNull null
                    val layout = target.layout ?: return@firstNotNullOfOrNull null
                    val coords = target.coords?.takeIf { it.isAttached } ?: return@firstNotNullOfOrNull null
                    val targetCoords = coords.localPositionOf(bubbleCoords, position)
                    if (targetCoords.x < 0 || targetCoords.y < 0) return@firstNotNullOfOrNull null
                    // Width is bounded by the node size but height by the text layout, so space
                    // below the text misses.
                    if (targetCoords.x > coords.size.width || targetCoords.y > layout.size.height) {
                        return@firstNotNullOfOrNull null
                    }

                    // Tried in order: an exact placeholder hit, then the character under the point
                    // on a line whose text covers that x, then placeholders grown by BADGE_SLOP.
                    val span = badgeAt(target, layout, targetCoords, 0f)
                        ?: layout.multiParagraph.let { p ->
                            p.getLineForVerticalPosition(targetCoords.y).let { line ->
                                if (targetCoords.x < layout.getLineLeft(line) ||
                                    targetCoords.x > layout.getLineRight(line)
                                ) {
                                    return@let null
                                }
                                val offset = target.toRaw(p.getOffsetForPosition(targetCoords))
                                // Ranges are half-open, so an offset equal to end is outside the
                                // link.
                                target.links.firstOrNull { offset >= it.start && offset < it.end }
                            }
                        }
                        ?: badgeAt(
                            target,
                            layout,
                            targetCoords,
                            with(layout.layoutInput.density) { BADGE_SLOP.toPx() },
                        )
                    if (span != null) return@firstNotNullOfOrNull k to span
                    null
                }
            }
            tapped = hit?.second
            pressed = hit
            val drag = viewConfiguration.touchSlop
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.find { it.id == down.id }
                // Only the original pointer is tracked, and it ends when it lifts or disappears
                // from the event.
                if (change?.pressed != true) break
                // Moving past the touch slop cancels the tap.
                if ((change.position - position).getDistance() > drag) {
                    // Once cleared, sliding back inside the slop does not restore the hit.
                    tapped = null
                    pressed = null
                }
            }
            // pressed always clears on release, but tapped survives.
            pressed = null
        }
    }

    companion object {
        private val BADGE_SLOP = 8.dp
    }
}
