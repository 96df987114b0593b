/*
 * Measures three children in a fixed order: leading, trailing, then title. The wider side slot,
 * plus a gap, is reserved on both sides. The title is measured into the remaining width. The bar
 * fills the maximum width, and every child is vertically centered.
 */
package im.app.ui.components

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlin.math.max

class CenteredTitleBarMeasurePolicy(val titleGap: Dp) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val minHeight = constraints.minHeight

        // Widest of the leading and trailing slots, reserved on both sides to keep the title centered.
        val sideWidth = max(
            measurables[0].maxIntrinsicWidth(minHeight),
            measurables[1].maxIntrinsicWidth(minHeight)
        )

        // With maxWidth 360, a gap of 8px and a sideWidth of 48, the title gets 360 - (8 + 48) * 2
        // = 248px. A negative result is clamped to 0 on the next line.
        val centerMaxWidth = constraints.maxWidth - (titleGap.roundToPx() + sideWidth) * 2
        val titleMaxWidth = if (centerMaxWidth < 0) 0 else centerMaxWidth

        val titlePlaceable = measurables[2].measure(
            Constraints(
                maxWidth = titleMaxWidth,
                maxHeight = constraints.maxHeight
            )
        )

        val contentHeight = max(minHeight, titlePlaceable.height)
        // The height is the larger of minHeight and the title height, capped at maxHeight. The
        // side slots are measured after this so they can use it as their maximum height.
        val height = if (contentHeight <= constraints.maxHeight) {
            contentHeight
        } else {
            constraints.maxHeight
        }

        val leadingPlaceable = measurables[0].measure(
            Constraints(
                maxWidth = constraints.maxWidth,
                maxHeight = height,
            ),
        )

        val trailingPlaceable = measurables[1].measure(
            Constraints(
                maxWidth = constraints.maxWidth,
                maxHeight = height,
            ),
        )

        return layout(
            constraints.maxWidth,
            height,
            emptyMap(),
        ) {
            leadingPlaceable.placeRelative(0, (height - leadingPlaceable.height) / 2)
            trailingPlaceable.placeRelative(
                constraints.maxWidth - trailingPlaceable.width,
                (height - trailingPlaceable.height) / 2
            )
            // The title's x position is based on the full width, not the space between the slots,
            // so it stays centered even when leading and trailing differ in width.
            titlePlaceable.placeRelative(
                (constraints.maxWidth - titlePlaceable.width) / 2,
                (height - titlePlaceable.height) / 2
            )
        }
    }
}
