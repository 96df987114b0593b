/*
 * Draws a table's horizontal rules from the row heights stored in the Grid. It walks the rows top
 * to bottom, keeping a running bottom edge, and gives the header rule its own color.
 */
package im.app.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// Row rules: one under the header in the header color, then one under every further row but the last.
class GridRowRules(
    private val grid: Grid,
    private val headerColor: Color,
    private val strokeWidth: Float,
    private val ruleColor: Color,
) : Function1<Any?, Any> {
    override fun invoke(p1: Any?): Any {
        val scope = p1 as DrawScope
        val heights = grid.heights
        var index = 0
        var bottom = 0f
        for (height in heights) {
            val next = index + 1
            // bottom is the running sum of heights, i.e. the current row's bottom edge. With
            // heights [20, 30, 25] and strokeWidth 2, rules land at y 19 (header color) and 49,
            // with none after the last row.
            bottom += height.toFloat()
            // Index 0 is tested first, so a one-row grid still gets the header rule.
            if (index == 0) {
                // Subtracting half the stroke keeps the line inside the row instead of straddling
                // its lower edge.
                val y = bottom - strokeWidth / 2
                scope.drawLine(headerColor, Offset(0f, y), Offset(scope.size.width, y), strokeWidth)
            } else if (index < grid.heights.size - 1) {
                val y = bottom - strokeWidth / 2
                scope.drawLine(ruleColor, Offset(0f, y), Offset(scope.size.width, y), strokeWidth)
            }
            index = next
        }
        return Unit
    }
}
