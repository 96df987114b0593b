/*
 * Renders parsed markdown blocks as Compose UI, in a chat style or an article style. MarkdownBody
 * builds an MdStyles bundle and hands the block list to Blocks. Blocks walks the list recursively,
 * gives every block a dotted path key such as "b.2.0.1", and dispatches to the text, code, table,
 * quote, list and rule views. MdTextView turns each MdText into an AnnotatedString, registers a
 * per-key target in the shared MdLinkHit, and swaps citation links for inline CiteBadge
 * placeholders. lastTextKey must build paths exactly as Blocks does, or the streaming cursor finds
 * no text to sit in.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.AssistantUi
import im.core.presentation.MdAlign
import im.core.presentation.MdBlock
import im.core.presentation.MdBlock.Bullets
import im.core.presentation.MdBlock.Code
import im.core.presentation.MdBlock.Heading
import im.core.presentation.MdBlock.Paragraph
import im.core.presentation.MdBlock.Quote
import im.core.presentation.MdBlock.Rule
import im.core.presentation.MdBlock.Table
import im.core.presentation.MdSpan
import im.core.presentation.MdStyle
import im.core.presentation.MdText
import kotlinx.coroutines.delay

/**
 * Extra width added on top of the badge width for every citation placeholder in MdTextView.
 */
val CITE_GAP: TextUnit = 2.sp
/**
 * Height of every citation placeholder; CiteBadge is sized to fill it.
 */
val CITE_BADGE_HEIGHT: TextUnit = 16.sp

/**
 * Lays out one level of blocks, with a spacer between neighbours whose height gapBetween picks
 * from the pair. Nested quotes and list items recurse with a child path and the typography's own
 * gapBetween, so the caller's gap function applies only at this level. depth counts list nesting
 * only and picks the bullet glyph.
 */
@Composable
fun Blocks(
    blocks: List<MdBlock>,
    s: MdStyles,
    path: String,
    depth: Int,
    onCopy: (String) -> Unit,
    muted: Boolean = false,
    gapBetween: (MdBlock, MdBlock) -> Dp,
) {
    val c = LocalImColors.current
    val t = s.type
    // Muted text, used inside quotes, takes a secondary colour: text2 in article mode and text3
    // otherwise. Muted stays true for everything nested in a quote.
    val textColor = if (muted) (if (t.article) c.text2 else c.text3) else s.color

    // Each child's key is the parent path plus its index, so the third block under "b" is "b.2".
    // MdTextView keys hit targets by it, and lastTextKey rebuilds the same string.
    blocks.forEachIndexed { i, b ->
        val p = "$path.$i"
        // No spacer comes before the first block, so the column starts flush.
        if (i > 0) Spacer(Modifier.height(gapBetween(blocks[i - 1], b)))
        when (b) {
            is Paragraph -> MdTextView(b.text, t.body, textColor, s, p)
            is Heading -> {
                val st = when (b.level) { 1 -> t.h1; 2 -> t.h2; else -> t.h3 }
                // Article headings outside quotes use the main text colour; everywhere else they
                // follow the body colour.
                MdTextView(b.text, st, if (t.article && !muted) c.text else textColor, s, p)
            }
            is Code -> if (t.article) HeadedCodeBlock(b, onCopy) else CodeBlock(b.code, onCopy)
            is Rule -> Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = t.rulePad)
                    .height(1.dp)
                    .background(if (t.article) c.divider else c.border, RectangleShape)
            )
            is Quote -> Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                // The quote bar can use fillMaxHeight because the Row is sized to
                // IntrinsicSize.Min, so the bar matches the quoted content's height.
                Box(
                    Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .background(if (t.article) c.border else c.borderStrong, RectangleShape)
                )
                Column(Modifier.padding(start = t.quoteIndent)) {
                    // Quoted content keeps the same path and depth and is forced to muted.
                    Blocks(b.blocks, s, p, depth, onCopy, true) { x, y -> t.gapBetween(x, y) }
                }
            }
            is Bullets -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // 有序列表的序号栏宽度按最长序号量出
                val gutter: Dp = if (t.article) {
                    // Unordered lists skip the marker measuring, and an empty list gives 0 through
                    // the elvis.
                    val maxMarkerLen = if (b.ordered) b.items.maxOfOrNull { it.marker.length } ?: 0 else 0
                    // Markers of up to two characters, such as "9.", fit the fixed 20dp gutter.
                    if (maxMarkerLen <= 2) 20.dp else {
                        val measurer = rememberTextMeasurer()
                        val density = LocalDensity.current
                        // The measured gutter is cached per marker length, body style and density.
                        remember(maxMarkerLen, t.body, density) {
                            // Measures a string of zeros as long as the longest marker, for
                            // example "00." for the marker "10.".
                            val digits = "0".repeat(maxMarkerLen - 1) + "."
                            val w = measurer.measure(digits, t.body, softWrap = false).size.width
                            // Gutter is the measured width plus 1px, converted to dp, plus the 6dp
                            // end padding, and never below 20dp. For example, 30px at density 2
                            // gives 15.5dp + 6dp = 21.5dp.
                            maxOf(20.dp, with(density) { (w + 1).toDp() } + 6.dp)
                        }
                    }
                } else 0.dp
                b.items.forEachIndexed { ii, item ->
                    val marker = if (b.ordered) item.marker else if (depth == 0) "•" else "◦"
                    // Article mode gives every item the same measured gutter, so item text lines
                    // up; chat mode only sets a minimum, so a wide marker pushes its own item's
                    // text right.
                    val gutterMod = if (t.article) Modifier.width(gutter) else Modifier.widthIn(min = if (b.ordered) 18.dp else 12.dp)
                    Row(verticalAlignment = Alignment.Top) {
                        // The marker is end-aligned, so numbers of different widths line up on
                        // their last character, 6dp before the item text.
                        Text(
                            marker,
                            modifier = gutterMod.padding(end = 6.dp),
                            style = t.body,
                            color = if (t.article) c.text3 else textColor,
                            textAlign = TextAlign.End,
                        )
                        Column {
                            // Item children get a path with the item index appended, and depth +
                            // 1.
                            Blocks(item.blocks, s, "$p.$ii", depth + 1, onCopy, muted) { x, y -> t.gapBetween(x, y) }
                        }
                    }
                }
            }
            is Table -> if (t.article) RuledTable(b, s, p, textColor) else TableBlock(b, s, p, textColor)
        }
    }
}

/**
 * Entry point; a non-null cursorColor means the reply is still streaming. The cursor is drawn
 * inside the last Paragraph or Heading that lastTextKey finds. When the last block is anything
 * else, or there are no blocks, a separate TypingCursor is placed under the content.
 */
@Composable
fun MarkdownBody(
    blocks: List<MdBlock>,
    color: Color,
    link: Color,
    press: Color,
    selection: Color?,
    hit: MdLinkHit,
    onCopyCode: (String) -> Unit,
    cursorColor: Color? = null,
    type: MdTypography = MdTypography.Chat,
) {
    // Recomputed only when the block list changes; the root "b" must match the path passed to
    // Blocks below.
    val cursorKey = if (cursorColor != null) remember(blocks) { lastTextKey("b", blocks) } else null
    val blink = if (cursorColor != null) rememberBlink() else null
    val s = MdStyles(color, link, press, selection, hit, type, cursorKey, cursorColor, blink)
    Column {
        // remember(type) keeps the same function reference across recompositions while type stays
        // the same.
        Blocks(blocks, s, "b", 0, onCopyCode, gapBetween = remember(type) { type::gapBetween })
        // Fallback cursor, used when no text block can host the inline beam.
        if (cursorColor != null && cursorKey == null) {
            // The spacer only separates the cursor from existing content; with no blocks the
            // cursor stands alone.
            if (blocks.isNotEmpty()) Spacer(Modifier.height(type.gap))
            TypingCursor(cursorColor, type.body.lineHeight)
        }
    }
}

/**
 * Round citation badge with its number centred. The caller supplies the size through modifier, and
 * press switches the fill to the stronger border colour.
 */
@Composable
fun CiteBadge(text: String, press: Boolean = false, modifier: Modifier) {
    val c = LocalImColors.current
    Box(
        modifier.clip(CircleShape).background(if (press) c.borderStrong else c.fillMute, RectangleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Single line without wrapping, so a long number never grows the badge height.
        Text(
            text = text,
            style = ImType.badge.copy(fontWeight = FontWeight(400)),
            color = c.text2,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Renders one MdText and wires it to the hit tester. The target stored under key survives
 * recompositions and lives in MdLinkHit. It receives its links, toRaw mapping, placement and text
 * layout on every pass, so tap handling reads current values.
 */
@Composable
fun MdTextView(text: MdText, style: TextStyle, color: Color, s: MdStyles, key: String) {
    val c = LocalImColors.current
    val hit = s.hit
    // getOrPut means a key already present in hit.targets keeps its existing target object.
    val target: MdLinkHit.Target = remember(key) { hit.targets.getOrPut(key) { MdLinkHit.Target() } }
    target.links = text.links
    // The span currently pressed in this text, or null when the press belongs to another key.
    val press = hit.pressed?.takeIf { it.first == key }?.second
    val fillQuiet = c.fillQuiet
    val selection = s.selection
    // Rebuilt only when the text, the colours, the pressed span or the selection change.
    val (display, toRaw) = remember(text, s.link, press, selection, s.press, fillQuiet) {
        val b = AnnotatedString.Builder()
        val raw = text.text
        var pos = 0
        // 引用链接换成 inline 占位，由 CiteBadge 绘制
        for (span in citeSpans(text)) {
            // appendInlineContent appends the raw cite text as alternate text, so the display
            // string keeps raw's length. Span offsets below therefore still index it directly.
            b.append(raw, pos, span.start)
            pos = span.end
            b.appendInlineContent("cite-${span.start}", raw.substring(span.start, span.end))
        }
        b.append(raw, pos, raw.length)
        for (span in text.spans) {
            // Spans that run past the end, or that are empty, are skipped instead of reaching
            // addStyle.
            if (span.end > raw.length) continue
            val start = span.start
            val end = span.end
            if (start >= end) continue
            // Styles are chosen by enum ordinal, so the order of the MdStyle entries decides the
            // styling.
            when (span.style.ordinal) {
                0 -> b.addStyle(SpanStyle(fontWeight = FontWeight(700)), start, end)
                1 -> b.addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, end)
                2 -> b.addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), start, end)
                // 行内代码
                3 -> b.addStyle(
                    SpanStyle(fontSize = 0.9.em, fontFamily = FontFamily.Monospace, background = fillQuiet),
                    start,
                    end,
                )
                // 链接；引用链接已换成占位，不再着色
                4 -> if (!span.url.startsWith(CITE_PREFIX)) {
                    b.addStyle(SpanStyle(color = s.link, textDecoration = TextDecoration.Underline), start, end)
                    // The press background is applied only when there is no selection, so the
                    // selection colour stays uniform.
                    if (span == press && selection == null) {
                        b.addStyle(SpanStyle(background = s.press), start, end)
                    }
                }
                5 -> b.addStyle(SpanStyle(fontWeight = FontWeight(700)), start, end)
            }
        }
        if (selection != null) {
            // Selection tints the whole text, placeholders included.
            b.addStyle(SpanStyle(background = selection), 0, b.length)
        }
        // withEmojiMapped yields the displayed string together with toRaw, which is handed to the
        // target further down.
        b.toAnnotatedString().withEmojiMapped()
    }
    // Badge content is recomputed when the text or the pressed span changes, so a pressed citation
    // redraws in its pressed colour.
    val inline = remember(text, press) {
        val map = LinkedHashMap<String, InlineTextContent>()
        for (span in citeSpans(text)) {
            // A cite URL without a number gives an empty label.
            val number = AssistantUi.citeNumber(span.url)?.toString() ?: ""
            // Width is 16sp for one digit, plus 6sp per extra digit, plus CITE_GAP. So "7" gives
            // 18sp, "12" gives 24sp, and an empty label also gives 18sp.
            val width = ((maxOf(number.length - 1, 0) * 6 + 16).sp.value + CITE_GAP.value).sp
            // The id must equal the one appended above: "cite-" plus the span start.
            map["cite-${span.start}"] = InlineTextContent(
                Placeholder(width, CITE_BADGE_HEIGHT, PlaceholderVerticalAlign.TextCenter)
            ) {
                CiteBadge(number, span == press, Modifier.fillMaxSize().padding(start = with(LocalDensity.current) { CITE_GAP.toDp() }))
            }
        }
        map
    }
    target.toRaw = toRaw
    // Only the text whose key equals the cursor key draws the beam.
    val beam = s.cursorColor.takeIf { s.cursorKey == key }
    var beamModifier: Modifier = Modifier
    val blink = s.blink
    if (beam != null && blink != null) {
        // The cursor is drawn after the content so it sits over the text. The target places it,
        // and blink hides it on alternate 500ms phases.
        beamModifier = Modifier.drawWithContent {
            drawContent()
            if (blink.value) target.drawCursor(this, beam)
        }
    }
    // onPlaced and onTextLayout pass the target the placement and the layout result of this Text.
    Text(
        display,
        Modifier.onPlaced { target.onPlaced(it) }.then(beamModifier),
        style = style,
        color = color,
        inlineContent = inline,
        onTextLayout = { target.onLayout(it) },
    )
}

/**
 * Citation links are LINK spans whose URL starts with CITE_PREFIX, that are non-empty and that end
 * within the text. MdTextView uses this list both to build placeholders and to fill the inline
 * content map, so both see the same set.
 */
fun citeSpans(text: MdText): ArrayList<MdSpan> =
    text.spans.filterTo(ArrayList()) {
        it.style == MdStyle.LINK &&
            it.url.startsWith(CITE_PREFIX) &&
            it.start < it.end &&
            it.end <= text.text.length
    }

/**
 * Returns null for an empty list, when the last block is code, a rule or a table, or for a list
 * with no items. For example, [Paragraph, Bullets with two items that each hold a Paragraph] under
 * "b" gives "b.1.1.0", the same path Blocks builds.
 */
fun lastTextKey(path: String, blocks: List<MdBlock>): String? {
    // 末段若是容器（引用/列表）就钻进去，返回的 key 与渲染时的路径一致
    val i = blocks.lastIndex
    if (i < 0) return null
    val p = "$path.$i"
    return when (val b = blocks[i]) {
        is Paragraph, is Heading -> p
        is Quote -> lastTextKey(p, b.blocks)
        is Bullets -> b.items.lastOrNull()?.let { lastTextKey("$p.${b.items.lastIndex}", it.blocks) }
        else -> null
    }
}

/**
 * Blink state that starts visible and flips every 500ms, giving a full on/off cycle each second.
 * The loop runs until the effect leaves composition, which cancels it during delay.
 */
@Composable
fun rememberBlink(): MutableState<Boolean> {
    val st = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(500)
            st.value = !st.value
        }
    }
    return st
}

/**
 * URL prefix that marks a link as a citation rather than a normal link.
 */
private const val CITE_PREFIX = "assistant-cite:"

/**
 * 流式输出时的闪烁光标，高度取行高的 0.7。
 */
@Composable
fun TypingCursor(color: Color, lineHeight: TextUnit) {
    // Each TypingCursor runs its own blink loop.
    val st = rememberBlink()
    val density = LocalDensity.current
    // For example, a 20sp line at density 2 and font scale 1 is 40px, which gives 28px, or 14dp.
    val h = with(density) { (lineHeight.toPx() * 0.7f).toDp() }
    // The box keeps its size while hidden, so the layout does not jump.
    Box(Modifier.width(2.dp).height(h).drawBehind { if (st.value) drawRect(color) })
}

/**
 * Article-style table without an outer frame. A custom Layout sizes columns from their content and
 * writes its offsets into grid, so the drawBehind lambda draws separators at the same row edges.
 */
@Composable
fun RuledTable(t: Table, s: MdStyles, path: String, color: Color) {
    val c = LocalImColors.current
    val density = LocalDensity.current
    val border = c.border
    // The column count comes from the alignment list, and every row is indexed against it.
    val cols = t.aligns.size
    // The header is row 0, both for measuring and for emitting content.
    val rows = listOf(t.header) + t.rows
    val lw = with(density) { 1.dp.toPx() }
    val maxCell = with(density) { 200.dp.roundToPx() }
    val minCell = with(density) { 24.dp.roundToPx() }
    // Grid is remembered without keys and rewritten on every measure pass, so drawing always uses
    // the latest offsets.
    val grid = remember { Grid() }
    val divider = c.divider
    // The policy is rebuilt when the rows or the sizing bounds change.
    val policy = remember(cols, maxCell, minCell, rows, grid) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                // 列宽取该列最宽单元格，限制在 [minCell, maxCell]
                val widths = IntArray(cols) { minCell }
                // Measurables arrive in the same row-major order in which the content lambda emits
                // cells, so one running index k walks them.
                var k = 0
                for (row in rows) for (col in row.indices) {
                    // Width is measured without a limit and then capped, so a 300dp cell counts as
                    // 200dp and wraps.
                    widths[col] = maxOf(widths[col], minOf(measurables[k++].maxIntrinsicWidth(Constraints.Infinity), maxCell))
                }
                val heights = IntArray(rows.size)
                k = 0
                // Row height is the tallest cell when laid out at its column width, so wrapped
                // cells make the row taller.
                rows.forEachIndexed { r, row ->
                    for (col in row.indices) heights[r] = maxOf(heights[r], measurables[k++].maxIntrinsicHeight(widths[col]))
                }
                val placeables = ArrayList<Placeable>(measurables.size)
                k = 0
                // Every cell gets exactly its column width and row height, so the Box alignment
                // inside positions the text.
                rows.forEachIndexed { r, row ->
                    for (col in row.indices) placeables.add(measurables[k++].measure(Constraints.fixed(widths[col], heights[r])))
                }
                // Prefix sums give the edge offsets: widths [50, 80] give colX [0, 50, 130], the
                // last entry being the total width.
                grid.colX = widths.runningFold(0) { acc, w -> acc + w }
                grid.rowY = heights.runningFold(0) { acc, h -> acc + h }
                // The incoming constraints are not consulted; horizontalScroll lets the table grow
                // wider than the screen.
                return layout(grid.colX.last(), grid.rowY.last()) {
                    var i = 0
                    rows.forEachIndexed { r, row ->
                        for (col in row.indices) placeables[i++].place(grid.colX[col], grid.rowY[r])
                    }
                }
            }
        }
    }
    Layout(
        content = {
            rows.forEachIndexed { r, row ->
                row.forEachIndexed { col, cell ->
                    Box(
                        Modifier.padding(start = 0.dp, top = if (r == 0) 4.dp else 9.dp, end = 12.dp, bottom = 9.dp),
                        contentAlignment = when (t.aligns[col]) { MdAlign.START -> Alignment.CenterStart; MdAlign.CENTER -> Alignment.Center; MdAlign.END -> Alignment.CenterEnd },
                    ) {
                        // Header cells use the cellHead style and the text3 colour; keys extend
                        // the path with row and column.
                        MdTextView(cell, if (r == 0) s.type.cellHead else s.type.cell, if (r == 0) c.text3 else color, s, "$path.$r.$col")
                    }
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .drawBehind {
                // 表头下用 border 色，其余行间用 divider 色
                for (r in 1 until grid.rowY.size - 1) {
                    // Lines are drawn only at inner row edges, skipping top and bottom; r == 1 is
                    // the edge under the header.
                    val y = grid.rowY[r].toFloat()
                    drawLine(if (r == 1) border else divider, Offset(0f, y), Offset(size.width, y), lw)
                }
            },
        measurePolicy = policy,
    )
}

/**
 * Chat-style table with the same measuring scheme as RuledTable, but without a minimum column
 * width. It sits inside a rounded frame, has a tinted header, and draws both row and column grid
 * lines.
 */
@Composable
fun TableBlock(t: Table, s: MdStyles, path: String, color: Color) {
    val c = LocalImColors.current
    val density = LocalDensity.current
    val border = c.border
    val cols = t.aligns.size
    val rows = listOf(t.header) + t.rows
    // Border and clip sit outside horizontalScroll, so the frame stays fixed while the cells
    // scroll inside it.
    Box(
        Modifier
            .clip(RoundedCornerShape(4.dp))
            .border(1.dp, border, RoundedCornerShape(4.dp))
            .horizontalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopStart,
    ) {
        val lw = with(density) { 1.dp.toPx() }
        val maxCell = with(density) { 200.dp.roundToPx() }
        val grid = remember { Grid() }
        val policy = remember(cols, maxCell, rows, grid) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                    // 列宽取该列最宽单元格，不超过 maxCell
                    val widths = IntArray(cols)
                    var k = 0
                    for (row in rows) for (col in row.indices) {
                        widths[col] = maxOf(widths[col], minOf(measurables[k++].maxIntrinsicWidth(Constraints.Infinity), maxCell))
                    }
                    val heights = IntArray(rows.size)
                    k = 0
                    rows.forEachIndexed { r, row ->
                        for (col in row.indices) heights[r] = maxOf(heights[r], measurables[k++].maxIntrinsicHeight(widths[col]))
                    }
                    val placeables = ArrayList<Placeable>(measurables.size)
                    k = 0
                    rows.forEachIndexed { r, row ->
                        for (col in row.indices) placeables.add(measurables[k++].measure(Constraints.fixed(widths[col], heights[r])))
                    }
                    // Same prefix sums as in RuledTable; the drawBehind below reads them.
                    grid.colX = widths.runningFold(0) { acc, w -> acc + w }
                    grid.rowY = heights.runningFold(0) { acc, h -> acc + h }
                    return layout(grid.colX.last(), grid.rowY.last()) {
                        var i = 0
                        rows.forEachIndexed { r, row ->
                            for (col in row.indices) placeables[i++].place(grid.colX[col], grid.rowY[r])
                        }
                    }
                }
            }
        }
        Layout(
            content = {
                rows.forEachIndexed { r, row ->
                    row.forEachIndexed { col, cell ->
                        Box(
                            Modifier
                                .then(if (r == 0) Modifier.background(c.fillQuiet, RectangleShape) else Modifier)
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                            contentAlignment = when (t.aligns[col]) {
                                MdAlign.START -> Alignment.CenterStart
                                MdAlign.CENTER -> Alignment.Center
                                MdAlign.END -> Alignment.CenterEnd
                            },
                        ) {
                            // Unlike RuledTable, header text keeps the passed colour, and only the
                            // background marks the header.
                            MdTextView(cell, if (r == 0) s.type.cellHead else s.type.cell, color, s, "$path.$r.$col")
                        }
                    }
                }
            },
            modifier = Modifier.drawBehind {
                // 内部网格线
                for (r in 1 until grid.rowY.size - 1) {
                    val y = grid.rowY[r].toFloat()
                    drawLine(border, Offset(0f, y), Offset(size.width, y), lw)
                }
                // Column lines are drawn between cells only, spanning the full height.
                for (col in 1 until grid.colX.size - 1) {
                    val x = grid.colX[col].toFloat()
                    drawLine(border, Offset(x, 0f), Offset(x, size.height), lw)
                }
            },
            measurePolicy = policy,
        )
    }
}

/**
 * Article code block with a language header, a divider, and unwrapped code that scrolls
 * horizontally. A long press anywhere, or a tap on the copy label, passes the full code to onCopy.
 */
@Composable
fun HeadedCodeBlock(code: Code, onCopy: (String) -> Unit) {
    val c = LocalImColors.current
    // The empty onClick with no indication means a tap does nothing visible; only a long press
    // acts.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ImRadius.small))
            .background(c.fillQuiet, RectangleShape)
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClickLabel = "复制代码",
                onLongClick = { onCopy(code.code) },
                onClick = {},
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            // End padding of 56dp leaves room for the copy label overlaid at the top end.
            Text(
                code.lang.orEmpty(),
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 7.dp, end = 56.dp, bottom = 7.dp),
                style = ImType.meta,
                color = c.text3,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.border, RectangleShape))
            Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 9.dp)) {
                Text(
                    code.code,
                    style = TextStyle(fontSize = 13.sp, lineHeight = 20.sp),
                    color = c.textBody,
                    softWrap = false,
                )
            }
        }
        // Placed after the Column so it sits on top of the header; the 40dp minimum height
        // enlarges the tap area.
        Text(
            "复制",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .clickable(onClickLabel = "复制代码") { onCopy(code.code) }
                .heightIn(min = 40.dp)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            style = ImType.meta,
            color = c.text3,
        )
    }
}

/**
 * Chat code block. The whole box scrolls horizontally, and the padding is inside the scroll, so it
 * moves with the code. A long press copies the code.
 */
@Composable
fun CodeBlock(code: String, onCopy: (String) -> Unit) {
    val c = LocalImColors.current
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(c.fillQuiet, RectangleShape)
            .border(1.dp, c.border, RoundedCornerShape(4.dp))
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClickLabel = "复制代码",
                onLongClick = { onCopy(code) },
                onClick = {},
            )
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(code, color = c.textBody, style = TextStyle(fontSize = 13.sp, lineHeight = 19.sp), softWrap = false)
    }
}
