/*
 * Lays out cells as a row-major grid: it sizes columns from intrinsic widths, then sizes rows from
 * the height each cell needs at its column width, then measures and places every cell at exactly
 * its slot size. The final widths and heights are also written into grid.
 */
package im.app.ui.chat

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints

import kotlin.math.max

class TableMeasurePolicy(
    private val cols: Int,
    private val rows: ArrayList<*>,
    private val grid: Grid,
    private val maxCell: Int,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Each column is as wide as its widest cell, capped at maxCell.
        val columns = IntArray(cols)
        for ((i, child) in measurables.withIndex()) {
            // Children are expected row-major, exactly rows.size * cols of them, so index modulo
            // cols is the column; with 3 columns, child 7 sits in row 2, column 1.
            val c = i % cols
            columns[c] = max(columns[c], child.maxIntrinsicWidth(Int.MAX_VALUE).coerceAtMost(maxCell))
        }
        val rowHeighs = IntArray(rows.size)
        for ((i, child) in measurables.withIndex()) {
            val r = i / cols
            // Height is queried at the column's final width so wrapped content reports its true
            // height, and the row takes its tallest cell.
            rowHeighs[r] = max(rowHeighs[r], child.minIntrinsicHeight(columns[i % cols]))
        }
        val placeables = measurables.mapIndexed { i, child ->
            val width = columns[i % cols]
            val height = rowHeighs[i / cols]
            // Fixed constraints make every cell fill its slot, so all cells in a row share a
            // height.
            child.measure(Constraints.fixed(width, height))
        }
        grid.widths = columns
        grid.heights = rowHeighs
        // The incoming constraints are not consulted; the table is simply the sum of its columns
        // and rows.
        val width = columns.sum()
        val height = rowHeighs.sum()
        return layout(width, height) {
            var y = 0
            for ((r, row) in rows.withIndex()) {
                var x = 0
                for (i in 0..<cols) {
                    // placeRelative mirrors x in right-to-left layouts.
                    placeables[r * cols + i].placeRelative(x, y)
                    x += columns[i]
                }
                y += rowHeighs[r]
            }
        }
    }
}
