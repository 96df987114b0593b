/*
 * Measure block for the area below the chat input. It measures the child with its height capped at
 * minHeight, reports a height based on the open panel minus imeOverlapPx, and places the child at
 * the top-left through ChatInputBarLambda0.
 */
package im.app.ui.chat

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

class ChatInputBarLambda41(val minHeight: Int, val view: View, val panelState: MutableState<InputPanel>, val visibleState: MutableState<Boolean>) : Function3<MeasureScope, Measurable, Constraints, MeasureResult> {
    override fun invoke(p1: MeasureScope, p2: Measurable, p3: Constraints): MeasureResult {
        // A negative minHeight becomes a max of 0 so the constraints stay valid. The min is reset
        // to 0 so the child may be shorter.
        val placeable = p2.measure(p3.copy(minHeight = 0, maxHeight = if (minHeight < 0) 0 else minHeight))
        // 占用高度扣除输入法遮挡的部分
        val height = when {
            // If visibleState is false, MORE takes the child's height and NONE takes 0; every
            // other case uses minHeight. For example, minHeight 300 with overlap 120 gives 180.
            panelState.value == InputPanel.MORE && !visibleState.value -> placeable.height
            panelState.value == InputPanel.NONE && !visibleState.value -> 0
            else -> minHeight
        } - imeOverlapPx(view)
        // coerceIn turns an overlap larger than the height into 0 instead of a negative size.
        return p1.layout(p3.maxWidth, height.coerceIn(0, p3.maxHeight), emptyMap(), ChatInputBarLambda0(placeable, 0))
    }
}
