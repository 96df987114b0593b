/*
 * Measures the body at unbounded height and records that full height in the shared probe for later
 * readers, then reports a height that depends on the expanded flag.
 */
package im.app.ui.chat

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal class FoldableBodyLambda0(private val limitPx: Int, private val fadePx: Int, private val probe: FoldProbe, private val expanded: Boolean) : Function3<MeasureScope, Measurable, Constraints, MeasureResult>{
	override fun invoke(scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
		// 不限高度量出全高，记入探针。
		val full = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity))
		probe.full = full.height
		// 收起且超过上限时，高度裁到 fadePx。
		val h = if (expanded || full.height <= limitPx) full.height else minOf(fadePx, full.height)
		// The child keeps its full height; only the reported size shrinks.
		return scope.layout(full.width, h) { full.place(0, 0) }
	}
}
