/*
 * Draws the daily usage bar chart and feeds usage rows into a lazy list. The chart drawer paints
 * dashed grid and limit lines, then bars from precomputed fractions, then axis labels, and finally
 * a reading pill for the bar indexed by the shared selection state. That same selection state also
 * drives which bar is highlighted. The list builder passes the rows, selection and resolver to one
 * row factory.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import im.app.RoutesLambda
import im.app.call.CallMemberItemContent
import im.app.ui.chat.StickerPageItems
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.presentation.AssistantUsageUi
import im.core.presentation.NameResolver
import im.core.protocol.AssistantUsageDay
import java.util.Locale

private class UsageChartContent(
    private val barCount: Int,
    private val colors: ImColors,
    private val chart: AssistantUsageUi.BarChart,
    private val measurer: TextMeasurer,
    private val days: List<AssistantUsageDay>,
    private val selection: MutableIntState,
) : Function1<DrawScope, Unit> {
    override fun invoke(scope: DrawScope) {
        // No bars means nothing to draw, and this also keeps the slot width below from dividing by
        // zero.
        if (barCount == 0) return
        with(scope) {
            val plotWidth = size.width - LABEL_WIDTH.toPx()
            val top = TIP_LANE.toPx()
            val plotH = PLOT_HEIGHT.toPx()
            val zero = top + plotH
            // Each bar owns an equal slot and is centred in 60% of it: 7 bars over 280px give 40px
            // slots and 24px bars, with bar 0 starting at 8px.
            val slot = plotWidth / barCount
            val barWidth = 0.6f * slot
            val minBar = 2.dp.toPx()
            val radius = CornerRadius(2.dp.toPx())
            val gridLabel = ImType.meta.copy(color = colors.text4)
            val dash = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()), 0f)

            // 格线；上限线用更深的颜色。
            chart.grid.forEach { gridLine(measurer, zero - it.fraction * plotH, plotWidth, colors.border, it.label, gridLabel, dash) }
            chart.limit?.let { gridLine(measurer, zero - it.fraction * plotH, plotWidth, colors.text3, it.label, gridLabel, dash) }

            // 柱：底端齐基线，超过天花板自然越过。
            chart.bars.forEachIndexed { index, fraction ->
                val left = index * slot + (slot - barWidth) / 2f
                // Empty or negative days still get a flat muted stub of minimum height, and are
                // never highlighted.
                if (fraction <= 0f) {
                    drawRect(colors.fillMute, Offset(left, zero - minBar), Size(barWidth, minBar))
                } else {
                    val height = (fraction * plotH).coerceAtLeast(minBar)
                    // The last bar is treated as today and stays fully accented; other bars are
                    // accented only while selected.
                    val isToday = index == barCount - 1
                    val isTapped = index == selection.intValue
                    val barColor = if (isToday || isTapped) colors.accent else colors.accent.copy(alpha = 0.15f)
                    drawRoundRect(barColor, Offset(left, zero - height), Size(barWidth, height), cornerRadius = radius)
                    // Repaints the bottom corner-radius band as a plain rectangle so only the top
                    // corners stay rounded.
                    drawRect(barColor, Offset(left, zero - height.coerceAtMost(radius.y)), Size(barWidth, height.coerceAtMost(radius.y)))
                }
            }

            // 轴：居中落在条下，钳在画布内。
            // One label slot per bar; bars without a label have an empty one.
            chart.axis.forEachIndexed { index, label ->
                if (label.isEmpty()) return@forEachIndexed
                val text = measurer.measure(label, gridLabel)
                val center = index * slot + slot / 2f
                // Labels near either edge are shifted inward so their text stays inside the
                // canvas.
                val x = (center - text.size.width / 2f).coerceIn(0f, (size.width - text.size.width).coerceAtLeast(0f))
                drawText(text, topLeft = Offset(x, zero + 4.dp.toPx()))
            }

            // 点按柱：日期 + 积分 + 回合读数。
            val i = selection.intValue
            // A selection outside the bar range, such as a negative index, shows no reading.
            if (i >= 0 && i < barCount) {
                val day = days[i]
                // A three-part dashed date with a numeric month and day becomes month月day日;
                // anything else is shown as-is.
                val dateText = day.date.let { date ->
                    date.split('-').takeIf { it.size == 3 }?.let { parts ->
                        parts[1].toIntOrNull()?.let { m -> parts[2].toIntOrNull()?.let { d -> "${m}月${d}日" } } ?: date
                    } ?: date
                }
                val labelText = measurer.measure(
                    "$dateText · ${"%.1f".format(Locale.ROOT, day.credits)} 积分 · ${day.turns} 次",
                    ImType.caption.copy(color = colors.onInk),
                )
                val pad = 8.dp.toPx()
                val pillWidth = labelText.size.width + pad * 2
                val pillHeight = labelText.size.height + 4.dp.toPx() * 2
                val barCenter = i * slot + slot / 2f
                // The upper bound is floored at 0, so a pill wider than the canvas pins to the
                // left edge instead of making an empty range.
                val x = (barCenter - pillWidth / 2f).coerceIn(0f, (size.width - pillWidth).coerceAtLeast(0f))
                // Uses the same minimum height as the drawn bars, so the pill sits 4dp above the
                // visible top even for an empty day; the next line then clamps it to the canvas
                // top.
                val barTop = zero - (chart.bars[i] * plotH).coerceAtLeast(minBar)
                val y = (barTop - 4.dp.toPx() - pillHeight).coerceAtLeast(0f)
                drawRoundRect(colors.ink, Offset(x, y), Size(pillWidth, pillHeight), cornerRadius = CornerRadius(6.dp.toPx()))
                drawText(labelText, topLeft = Offset(x + pad, y + 4.dp.toPx()))
            }
        }
    }
}

private class UsageListContent(
    private val rows: List<*>,
    private val selected: Set<*>,
    private val resolver: NameResolver,
    private val colors: ImColors,
    private val count: Int,
    private val state: MutableState<*>,
) : Function1<LazyListIntervalContent, Unit> {
    override fun invoke(content: LazyListIntervalContent) {
        // Each row's key and content type come from helpers over the same row list, and every row
        // is drawn by one shared composable lambda.
        val keyOf = RoutesLambda(23)
        val size = rows.size
        val key = StickerPageItems(keyOf, rows)
        val contentType = StickerPageItems(rows, 2)
        val row = CallMemberItemContent(rows as List<Long>, selected as Set<Long>, resolver, colors, count, state as MutableState<List<Long>>)
        content.items(size, key as (Int) -> Any, contentType) { index -> with(row) { this@items.invoke(index) } }
    }
}
