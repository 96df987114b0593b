/*
 * Draws a table's inner grid lines from the column widths and row heights held in the Grid.
 * Vertical lines span the full height and horizontal lines the full width.
 */
package im.app.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// Inner separators of a Grid: a line after every column but the last and after every row but the last.
class GridLines(
    private val grid: Grid,
    private val color: Color,
    private val strokeWidth: Float,
) : Function1<Any?, Any> {
    override fun invoke(p1: Any?): Any {
        val scope = p1 as DrawScope
        val lastColumn = grid.widths.size - 1
        var x = 0f
        for (column in 0 until lastColumn) {
            // x accumulates the widths, so each vertical line sits on the right edge of its
            // column. Widths [40, 60, 50] give lines at 40 and 100.
            x += grid.widths[column].toFloat()
            scope.drawLine(color, Offset(x, 0f), Offset(x, scope.size.height), strokeWidth)
        }
        // With one row or none, this range is empty and no horizontal line is drawn; columns
        // behave the same way above.
        val lastRow = grid.heights.size - 1
        var y = 0f
        for (row in 0 until lastRow) {
            y += grid.heights[row].toFloat()
            scope.drawLine(color, Offset(0f, y), Offset(scope.size.width, y), strokeWidth)
        }
        return Unit
    }
}
