/*
 * Works out which link, if any, lies under a finger press on a chat bubble's text, for both tap
 * handling and pressed highlighting. The rendering side must fill in the coordinates, the layout
 * and toRaw before a press can hit anything; until then observe records no hit. observe runs a
 * gesture loop in the Initial pass, so it sees each press before child handlers and never consumes
 * it. It sets tapped and pressed on down, clears both once the finger moves past touch slop, and
 * clears only pressed on lift.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult
import im.core.presentation.TextLinks

/**
 * 气泡里链接文字的点按命中判定。
 *
 * 渲染侧写入气泡、文本、裁剪区的坐标与排版结果，手势侧据此判断按下点落在哪个链接上。
 */
internal class LinkHit {
    var bubbleCoords: LayoutCoordinates? = null
    var textCoords: LayoutCoordinates? = null
    var clipCoords: LayoutCoordinates? = null
    var layout: TextLayoutResult? = null
    /**
     * Maps a layout character offset to the offset space used by link ranges; the default identity
     * leaves offset 5 as 5.
     */
    var toRaw: (Int) -> Int = { it }

    /** 按下中的链接，供渲染着色；手指移出触摸阈值或抬起时清空。 */
    var pressed: TextLinks.Link? by mutableStateOf(null)
        private set

    /** 按下时命中的链接；手指移出触摸阈值即作废。 */
    var tapped: TextLinks.Link? = null

    /**
     * 在 Initial 阶段观察点按，记录按下点命中的链接；不消费事件。
     */
    fun observe(links: List<TextLinks.Link>): Modifier = Modifier.pointerInput(links) {
        awaitEachGesture {
            // requireUnconsumed = false in the Initial pass lets the press be seen even if a child
            // later consumes it.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val pos = down.position
            val here =
                layout
                    ?.let { second ->
                        val text = textCoords?.takeIf { it.isAttached } ?: return@let null
                        val bubble = bubbleCoords?.takeIf { it.isAttached } ?: return@let null
                        // A press outside the clip region hits nothing, even if text lies beneath
                        // it.
                        if (!inClip(clipCoords, bubble, pos)) return@let null
                        // 按下点换算到文本区坐标
                        val local = text.localPositionOf(bubble, pos)
                        when {
                            // Presses above or below the laid-out text miss instead of snapping to
                            // the first or last line.
                            local.y < 0f || local.y > second.size.height -> null
                            else -> {
                                val line = second.multiParagraph.getLineForVerticalPosition(local.y)
                                when {
                                    // The line's left and right bounds keep a press in the blank
                                    // space after a short line from mapping to its last character.
                                    local.x < second.getLineLeft(line) || local.x > second.getLineRight(line) -> null

                                    else -> {
                                        val raw = toRaw(second.multiParagraph.getOffsetForPosition(local))
                                        // Ranges are half-open, so a link spanning 3 to 8 matches
                                        // raw offsets 3 through 7; if links overlap, the first in
                                        // the list wins.
                                        links.find { raw >= it.start && raw < it.end }
                                    }
                                }
                            }
                        }
                    }
            tapped = here
            // pressed is snapshot state, so setting it recomposes readers for highlighting; tapped
            // is a plain field.
            pressed = tapped

            val slop = viewConfiguration.touchSlop
            do {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                val change = event.changes.firstOrNull { c -> c.id == down.id }
                // On lift or loss of the pointer only pressed is cleared, so tapped still holds
                // the hit for whoever reads it after the gesture.
                if (change == null || !change.pressed) {
                    pressed = null
                    break
                }
                // Distance is measured from the original down point, so once past slop both fields
                // stay null for the rest of the gesture, even if the finger returns.
                if ((change.position - pos).getDistance() > slop) {
                    tapped = null
                    pressed = null
                }
            } while (true)
        }
    }
}

/**
 * Whether a press at [pos], relative to [bubble], falls inside the clip region; with no attached
 * clip every press counts.
 */
internal fun inClip(clip: LayoutCoordinates?, bubble: LayoutCoordinates, pos: Offset): Boolean {
    val c = clip?.takeIf { it.isAttached } ?: return true
    val p = c.localPositionOf(bubble, pos)
    return p.x >= 0f && p.y >= 0f && p.x <= c.size.width && p.y <= c.size.height
}
