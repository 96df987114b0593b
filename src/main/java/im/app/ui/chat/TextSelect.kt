/*
 * Draws a text-selection overlay for a chat message inside a focusable popup: two drop-shaped
 * handles at the ends of the selected range and a context menu above or below it.
 * TextSelectOverlay reads the range, text layout and coordinates from TextSelectState and converts
 * layout positions into overlay space through a screen-position delta. It stores the anchors and
 * hit rectangles in one remembered OverlayHits that the gesture loop reads. Dragging a handle maps
 * the finger back to a character offset and rewrites state.range, always leaving at least one
 * BreakIterator character selected. MenuPlaced positions the menu and reports its rectangle, so
 * taps on it are not treated as dismissals.
 */
package im.app.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import im.app.ui.theme.KeepDensity
import im.app.ui.theme.LocalImColors
import im.core.presentation.MenuItem
import im.core.presentation.TextSelection
import im.core.presentation.TextSelection.Range
import java.text.BreakIterator
import kotlin.math.roundToInt

/**
 * Drawn size of a handle; HANDLE_TOUCH is the larger square hit area centred on each handle.
 */
val HANDLE = 22.dp
val HANDLE_RING = 2.dp
val HANDLE_COLOR = Color(0xFF2F7CF6)
val HANDLE_TOUCH = 40.dp

/**
 * Draws a circle inset by half the ring width, so the stroke stays inside the canvas, unioned with
 * a square of side radius. The square sits in the top-right quarter for the start handle and the
 * top-left quarter for the end handle, giving each handle one pointed corner. At 22dp with a 2dp
 * ring, radius is 10dp, so the stroke's outer edge meets the 11dp half-width.
 */
@Composable
fun HandleShape(isStart: Boolean, color: Color, modifier: Modifier) {
    // Remembered per colour and side; the paths are rebuilt inside the block because they depend
    // on the canvas size.
    val draw: DrawScope.() -> Unit = remember(color, isStart) {
        {
            val stroke = HANDLE_RING.toPx()
            val radius = size.width / 2f - stroke / 2f
            val ring = Path()
            val center = Offset(size.width / 2f, size.height / 2f)
            ring.addOval(
                Rect(
                    left = center.x - radius, top = center.y - radius,
                    right = center.x + radius, bottom = center.y + radius,
                ),
            )
            val quadrant = Path()
            quadrant.addRect(
                Rect(
                    offset = Offset(
                        if (isStart) size.width / 2f else stroke / 2f, stroke / 2f,
                    ),
                    size = Size(radius, radius),
                ),
            )
            // circle joined with a square quadrant, giving the handle one pointed corner
            ring.op(ring, quadrant, PathOperation.Union)
            // Stroked in the given colour first, then filled over, so only the outer half of the
            // stroke shows as a ring.
            drawPath(path = ring, color = color, style = Stroke(width = stroke))
            drawPath(path = ring, color = HANDLE_COLOR)
        }
    }
    Canvas(modifier.size(HANDLE), draw)
}

/**
 * Lays out one child over the full constraints and places it above `top`, or below `bottom` when
 * there is no room above. It passes `below` and the caret position back to the content through
 * state written during measure.
 */
@Composable
fun MenuPlaced(
    top: Float,
    bottom: Float,
    centerX: Float,
    gap: Int,
    edge: Int,
    onPlacedRect: (Rect) -> Unit,
    content: @Composable (below: Boolean, caretX: Int) -> Unit,
) {
    // Written from measure, so the content recomposes with the new values after placement.
    var below by remember { mutableStateOf(false) }
    var caretX by remember { mutableIntStateOf(-1) }
    val policy = remember(top, bottom, centerX, gap, edge, onPlacedRect) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                val placeable = measurables.first().measure(
                    Constraints(maxWidth = constraints.maxWidth, maxHeight = constraints.maxHeight),
                )
                // When the menu is wider than the space, maxX would fall below edge; raising it
                // keeps coerceIn's range non-empty, since coerceIn throws on an inverted range.
                val maxX = (constraints.maxWidth - placeable.width - edge).let { if (it < edge) edge else it }
                // Example: maxWidth 1080, menu 400, edge 24 give maxX 656; centerX 900 gives 700,
                // clamped to 656, and caretX becomes 900 - 656 = 244.
                val x = (centerX - placeable.width / 2f).roundToInt().coerceIn(edge, maxX)
                val up = top - gap - placeable.height
                val place = if (up >= edge.toFloat()) {
                    up.roundToInt()
                } else {
                    (bottom + gap).roundToInt()
                        .coerceAtMost((constraints.maxHeight - placeable.height - edge).coerceAtLeast(0))
                }
                val nextBelow = !(up >= edge.toFloat())
                val nextCaretX = centerX.roundToInt() - x
                // Writes only on change, so an unchanged layout does not invalidate the state
                // again.
                if (below != nextBelow || caretX != nextCaretX) {
                    below = nextBelow
                    caretX = nextCaretX
                }
                onPlacedRect(
                    Rect(
                        Offset(x.toFloat(), place.toFloat()),
                        Size(placeable.width.toFloat(), placeable.height.toFloat()),
                    ),
                )
                // Takes the full size so the placement coordinates, and the reported rect, are in
                // overlay coordinates.
                return layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(x, place)
                }
            }
        }
    }
    Layout(
        content = { content(below, caretX) },
        modifier = Modifier.fillMaxSize(),
        measurePolicy = policy,
    )
}

/**
 * Shows handles and a menu for `state`'s selection over `text`, and turns handle drags into new
 * ranges.
 */
@Composable
fun TextSelectOverlay(
    state: TextSelectState,
    text: String,
    fullItems: List<MenuItem>,
    pick: Set<String>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    onAction: (MenuItem) -> Unit,
) {
    val tokens = LocalImColors.current
    val pageDensity = LocalDensity.current
    // One instance survives recomposition. Composition writes it and the gesture loop, which
    // restarts only when `text` changes, reads current values from it.
    val hits = remember {
        OverlayHits().apply {
            start = Rect.Zero
            end = Rect.Zero
            menu = Rect.Zero
            startAnchor = Offset.Zero
            endAnchor = Offset.Zero
            delta = Offset.Zero
        }
    }
    var overlayCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    Popup(
        popupPositionProvider = ToastSink,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        KeepDensity(pageDensity) {
            val density = LocalDensity.current
            val handlePx = with(density) { HANDLE.toPx() }
            val touchPx = with(density) { HANDLE_TOUCH.toPx() }
            val r = state.range
            val l = state.layout
            val c = state.coords
            // read so the overlay recomposes when the selected text moves
            state.moved
            val oc = overlayCoords
            // Nothing is drawn until both the text and the overlay have been placed and are
            // attached; the first overlay pass only records overlayCoords.
            val ready = r != null && l != null && c != null && c.isAttached && oc != null && oc.isAttached
            if (ready) {
                val surf = c!!.localToScreen(Offset.Zero)
                // Offset from text-layout coordinates to overlay coordinates, taken from both
                // screen positions.
                hits.delta = surf - oc!!.localToScreen(Offset.Zero)
                val s0 = l!!.getLineForOffset(r!!.start)
                // Uses the last selected character, so a range ending at a line break stays on its
                // own line; coerceAtLeast keeps an empty range on the start line.
                val e0 = l.getLineForOffset((r.end - 1).coerceAtLeast(r.start))
                val endX =
                    if (r.end >= l.getLineEnd(e0, visibleEnd = true)) l.getLineRight(e0)
                    else l.getHorizontalPosition(r.end, usePrimaryDirection = true)
                val startX = l.getHorizontalPosition(r.start, usePrimaryDirection = true)
                val mp = l.multiParagraph
                hits.startAnchor = Offset(startX, mp.getLineBottom(s0)) + hits.delta
                hits.endAnchor = Offset(endX, mp.getLineBottom(e0)) + hits.delta
                // Start-line height, used to aim the drag probe at mid-line.
                hits.lineHeight = mp.getLineBottom(s0) - mp.getLineTop(s0)
                // Handle centres, a half-handle down and out from each anchor, centre the touch
                // squares. Example: anchor (100, 50), handle 22, touch 40 give centre (89, 61) and
                // a square from (69, 41).
                val startPos = hits.startAnchor + Offset(-handlePx / 2f, handlePx / 2f)
                val endPos = hits.endAnchor + Offset(handlePx / 2f, handlePx / 2f)
                hits.start = Rect(
                    startPos - Offset(touchPx / 2f, touchPx / 2f),
                    Size(touchPx, touchPx),
                )
                hits.end = Rect(
                    endPos - Offset(touchPx / 2f, touchPx / 2f),
                    Size(touchPx, touchPx),
                )
            }
            Box(
                Modifier
                    .fillMaxSize()
                    .onPlaced { overlayCoords = it }
                    .pointerInput(text) {
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            val curRange = state.range
                            // A down on the menu passes through to it; during a drag the menu rect
                            // is zero anyway.
                            if (!hits.menu.contains(down.position) || state.dragging) {
                                val handle = when {
                                    curRange == null -> 0
                                    // End is tested before start, so when the squares overlap on a
                                    // short selection the end handle wins.
                                    hits.end.contains(down.position) -> 2
                                    hits.start.contains(down.position) -> 1
                                    else -> 0
                                }
                                // A down away from both handles ends the selection.
                                if (handle == 0) {
                                    down.consume()
                                    onDismiss()
                                    return@awaitEachGesture
                                }
                                down.consume()
                                val anchor =
                                    if (handle == 1) hits.startAnchor else hits.endAnchor
                                // Keeps the finger's offset from the anchor so the handle does not
                                // jump under the finger.
                                val grab = down.position - anchor
                                state.dragging = true
                                // The finally block resets dragging even when the gesture is
                                // cancelled, bringing the menu back.
                                try {
                                    while (true) {
                                        val event = awaitPointerEvent(PointerEventPass.Main)
                                        val change = event.changes.firstOrNull { it.id == down.id }
                                        // The drag ends when this pointer lifts or leaves the
                                        // event.
                                        if (change == null || !change.pressed) break
                                        change.consume()
                                        val l2 = state.layout ?: continue
                                        val r2 = state.range ?: break
                                        // Undoes the grab and delta to get the anchor in layout
                                        // space, then goes up half a line because anchors sit on
                                        // line bottoms.
                                        val probe = change.position - grab - hits.delta -
                                            Offset(0f, hits.lineHeight / 2f)
                                        var off = l2.multiParagraph.getOffsetForPosition(probe)
                                        val ln = l2.multiParagraph.getLineForVerticalPosition(probe.y)
                                        val lineEnd = l2.getLineEnd(ln, visibleEnd = true)
                                        val lineStart = l2.getLineStart(ln)
                                        // getOffsetForPosition can stop before the last character.
                                        // A probe in its right half selects through the line end.
                                        if (lineEnd > lineStart && off < lineEnd) {
                                            val hLast = l2.getHorizontalPosition(lineEnd - 1, usePrimaryDirection = true)
                                            val hRight = l2.getLineRight(ln)
                                            if (probe.x >= (hLast + hRight) / 2f) off = lineEnd
                                        }
                                        state.range =
                                            if (handle == 1) {
                                                // Keeps the start at or before the character
                                                // boundary preceding end, so at least one character
                                                // stays selected; preceding returns -1 when none
                                                // exists, hence coerceAtLeast(0).
                                                val prev = if (r2.end <= 0) 0 else {
                                                    val bi = BreakIterator.getCharacterInstance()
                                                    bi.setText(text)
                                                    bi.preceding(r2.end.coerceAtMost(text.length)).coerceAtLeast(0)
                                                }
                                                Range(
                                                    minOf(TextSelection.snap(off, text), prev).coerceAtLeast(0),
                                                    r2.end,
                                                )
                                            } else {
                                                // Mirror case: the end stays at or after the
                                                // boundary following start, and a -1 from following
                                                // maps to the text length.
                                                val next = if (r2.start >= text.length) text.length else {
                                                    val bi = BreakIterator.getCharacterInstance()
                                                    bi.setText(text)
                                                    bi.following(r2.start.coerceAtLeast(0)).let { if (it == -1) text.length else it }
                                                }
                                                Range(
                                                    r2.start,
                                                    maxOf(TextSelection.snap(off, text), next).coerceAtMost(text.length),
                                                )
                                            }
                                    }
                                } finally {
                                    state.dragging = false
                                }
                            }
                        }
                    },
            ) {
                if (ready) {
                    val pad = with(density) { 4.dp.roundToPx() }
                    val edge = with(density) { 8.dp.roundToPx() }
                    val hf = with(density) { HANDLE.roundToPx() }
                    // The start handle is placed a handle-width left, putting its pointed
                    // top-right corner on the anchor; the end handle's top-left corner sits on its
                    // anchor.
                    val startPointerPos = androidx.compose.ui.unit.IntOffset(
                        (hits.startAnchor.x - hf).roundToInt(), hits.startAnchor.y.roundToInt(),
                    )
                    val endPointerPos = androidx.compose.ui.unit.IntOffset(
                        hits.endAnchor.x.roundToInt(), hits.endAnchor.y.roundToInt(),
                    )
                    val handleColor = tokens.surface
                    val pStart = Modifier.offset { startPointerPos }.testTag("text-select-start")
                    HandleShape(true, handleColor, pStart)
                    val pEnd = Modifier.offset { endPointerPos }.testTag("text-select-end")
                    HandleShape(false, tokens.surface, pEnd)
                    // The menu is hidden while a handle is dragged.
                    if (!state.dragging) {
                        val dr = r!!
                        val dl = l!!
                        val whole = TextSelection.isAll(text, dr)
                        // The full item list applies only when the whole text is selected;
                        // otherwise the partial menu is used.
                        val menu = if (!TextSelection.isAll(text, dr)) TextSelection.PARTIAL_MENU else fullItems
                        val ls = dl.getLineForOffset(dr.start)
                        val le = dl.getLineForOffset((dr.end - 1).coerceAtLeast(dr.start))
                        val mpBot = dl.multiParagraph
                        val selTop = hits.delta.y + mpBot.getLineTop(ls)
                        // Bottom includes the handle height, so a menu placed below clears the
                        // handles.
                        val selBottom = hits.delta.y + mpBot.getLineBottom(le) + handlePx
                        // A single-line selection centres the menu between the anchors; a
                        // multi-line one centres it on the text layout.
                        val centerX =
                            if (ls == le) (hits.startAnchor.x + hits.endAnchor.x) / 2f
                            else hits.delta.x + dl.size.width / 2f
                        // The reported rect goes into hits.menu, which the gesture loop uses to
                        // let taps reach the menu.
                        MenuPlaced(selTop, selBottom, centerX, pad, edge, { hits.menu = it }) { below, caretX ->
                            MessageMenuPanel(
                                items = menu,
                                caretOnTop = below,
                                caretOffset = caretX,
                                reactions = if (whole) pick else null,
                                onPick = onPick,
                                onAction = onAction,
                            )
                        }
                    } else {
                        // Cleared so that, during a drag, a down where the menu was is not passed
                        // through to it.
                        hits.menu = Rect.Zero
                    }
                }
            }
        }
    }
}

/** Fills the selected range behind the text with [color]; nothing before a range and layout exist. */
internal fun TextSelectState.drawSelection(scope: DrawScope, color: Color) {
    val r = range ?: return
    val l = layout ?: return
    if (r.end <= r.start) return
    scope.drawPath(l.getPathForRange(r.start, r.end.coerceAtMost(l.layoutInput.text.length)), color)
}
