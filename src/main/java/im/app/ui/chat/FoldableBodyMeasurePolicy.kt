/*
 * Places the body, a fade overlay and a toggle below it, choosing from the probe's stored full
 * height whether the fade and toggle appear at all.
 */
package im.app.ui.chat

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * 子项顺序：0 正文，1 收起时的渐隐遮罩，2 正文超限时放在下方的展开/收起控件。
 */
internal class FoldableBodyMeasurePolicy(private val limitPx: Int, private val fadePx: Int, private val probe: FoldProbe, private val expanded: Boolean) : MeasurePolicy {
	override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
		val body = measurables[0].measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity))
		// Below or at the limit, children 1 and 2 are never measured.
		if (probe.full > limitPx) {
			// The toggle is at least as wide as the body but never wider than the parent allows.
			val toggle = measurables[2].measure(Constraints(minWidth = minOf(body.width, constraints.maxWidth), maxWidth = constraints.maxWidth))
			// 收起时遮罩与正文同宽，高不超过 fadePx。
			val fade = if (!expanded) measurables[1].measure(Constraints.fixed(body.width, minOf(fadePx, body.height))) else null
			// A 200 px body and a 48 px toggle give 248 px.
			return layout(maxOf(body.width, toggle.width), body.height + toggle.height) {
				body.place(0, 0)
				// Pins the fade to the body's bottom, so a 120 px fade on a 200 px body sits at y
				// 80.
				fade?.place(0, body.height - fade.height)
				toggle.place(0, body.height)
			}
		}
		return layout(body.width, body.height) { body.place(0, 0) }
	}
}
