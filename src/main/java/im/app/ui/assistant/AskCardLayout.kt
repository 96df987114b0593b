/*
 * Measure policy that measures one child with its height capped and sizes the layout exactly to
 * that child.
 */
package im.app.ui.assistant

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import im.app.ui.chat.ChatInputBarPlacement

class AskCardLayout : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    /**
     * minHeight is reset to 0 so it can never exceed the cap. A maxHeight of 1000 becomes 600, so
     * the child is at most 600 tall.
     */
    override fun invoke(scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
        // Limit the height to 60% of the available maximum
        val placeable = measurable.measure(constraints.copy(minHeight = 0, maxHeight = (constraints.maxHeight * 0.6f).toInt()))
        val w = placeable.width; val h = placeable.height
        return scope.layout(w, h, emptyMap(), ChatInputBarPlacement(placeable, 4))
    }
}
