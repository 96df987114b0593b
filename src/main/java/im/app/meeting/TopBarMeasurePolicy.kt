/*
 * Lays out a top bar from exactly three children in order: a leading slot, a trailing slot and a
 * title. Both side slots reserve the wider of their two widths, so the title stays centred across
 * the full bar.
 */
package im.app.meeting

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal object TopBarMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Dropping the minimums lets each child take its natural size instead of being stretched.
        val u = constraints.copy(minWidth = 0, minHeight = 0)
        val l = measurables[0].measure(u)
        val t = measurables[1].measure(u)
        val side = maxOf(l.width, t.width)
        // The title gets whatever width remains once both sides reserve the wider side slot.
        val title = measurables[2].measure(u.copy(maxWidth = (constraints.maxWidth - side * 2).coerceAtLeast(0)))
        val h = constraints.maxHeight
        val w = constraints.maxWidth
        // The bar takes the full maximum width and height, so it needs bounded constraints. Each
        // child is centred vertically.
        return layout(w, h) {
            l.placeRelative(0, (h - l.height) / 2)
            t.placeRelative(constraints.maxWidth - t.width, (h - t.height) / 2)
            title.placeRelative((constraints.maxWidth - title.width) / 2, (h - title.height) / 2)
        }
    }
}
