/*
 * Lays out a table whose children arrive in row-major order, cols cells per row, and measures
 * every cell at a fixed column width and row height. The placeables and sizes go to
 * RuledTablePlacement for positioning. The row heights are also written into the shared Grid,
 * which GridRowRules reads when drawing, so correct rules depend on a measure pass having run
 * first.
 */
package im.app.ui.chat

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.layout.Placeable
import kotlin.math.max

// Measures the ruled table: each column is as wide as its widest cell's intrinsic width, capped at
// maxCell. When the columns together fall short of the minimum width, they are rounded up to
// multiples of step (if that still fits) and scaled proportionally to fill it, the last column
// taking the rounding remainder. Every row is as tall as its tallest cell at those widths.
class RuledTableMeasurePolicy(
    private val cols: Int,
    private val step: Int,
    private val rows: ArrayList<*>,
    private val grid: Grid,
    private val maxCell: Int,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        var maxWidths = IntArray(cols)
        for ((index, measurable) in measurables.withIndex()) {
            // A cell's index modulo cols gives its column, and index / cols gives its row further
            // down.
            val column = index % cols
            val current = maxWidths[column]
            var width = measurable.maxIntrinsicWidth(Int.MAX_VALUE)
            if (width > maxCell) width = maxCell
            maxWidths[column] = max(current, width)
        }
        val minWidth = constraints.minWidth
        val intrinsicTotal = maxWidths.sum()
        val columnWidths = when {
            // Measured widths are used unchanged when they already reach the minimum width or when
            // every column is zero wide.
            intrinsicTotal == 0 || intrinsicTotal >= minWidth -> maxWidths
            else -> {
                val bucketed = IntArray(cols)
                for (it in 0 until cols) {
                    // Rounds up to the next multiple of step: with step 8, a width of 13 becomes
                    // 16 and 16 stays 16.
                    bucketed[it] = ((maxWidths[it] + step - 1) / step) * step
                }
                // If the rounded widths would exceed minWidth, the unrounded widths are scaled
                // instead.
                if (bucketed.sum() <= minWidth) maxWidths = bucketed
                val total = maxWidths.sum()
                val scaled = IntArray(maxWidths.size)
                for (column in maxWidths.indices) {
                    // Long arithmetic keeps the product from overflowing before the division
                    // truncates.
                    scaled[column] = (maxWidths[column].toLong() * minWidth / total).toInt()
                }
                val last = scaled.size - 1
                // Truncation loses pixels, so the last column absorbs the difference. For example,
                // widths [32, 56] with minWidth 100 scale to 36 and 63, summing to 99, so the last
                // column becomes 64.
                scaled[last] = minWidth - scaled.sum() + scaled[last]
                scaled
            }
        }
        // There is one height slot per entry of rows, so the row count comes from rows, not from
        // the number of children.
        val heights = IntArray(rows.size)
        for ((index, measurable) in measurables.withIndex()) {
            val row = index / cols
            heights[row] = heights[row].coerceAtLeast(measurable.minIntrinsicHeight(columnWidths[index % cols]))
        }
        val placeables = measurables.mapIndexed { index, measurable ->
            measurable.measure(
                Constraints.fixed(columnWidths[index % cols], heights[index / cols]),
            )
        }
        // This is stored before the layout is returned, so the drawing lambdas see this pass's
        // heights.
        grid.heights = heights
        val width = columnWidths.sum()
        val height = heights.sum()
        val placement = RuledTablePlacement(rows.size, cols, placeables, columnWidths, heights)
        return layout(width, height, emptyMap(), placement)
    }
}

/** Places the cells row by row: each cell right of the last by its column's width, each row below the last by its height. */
internal class RuledTablePlacement(
    private val rows: Int,
    private val columns: Int,
    private val placeables: List<Placeable>,
    private val columnWidths: IntArray,
    private val rowHeights: IntArray,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) {
            var y = 0
            for (row in 0 until rows) {
                var x = 0
                for (column in 0 until columns) {
                    placeables[row * columns + column].place(x, y)
                    x += columnWidths[column]
                }
                y += rowHeights[row]
            }
        }
    }
}
