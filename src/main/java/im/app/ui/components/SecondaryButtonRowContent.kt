/*
 * Lays out labelled secondary buttons inside a BoxWithConstraints, choosing between a spaced row
 * and a full-width column from the measured maxWidth. needs is read by button index, so it must
 * hold at least one entry per button, and all of its entries count toward the collective width.
 */
package im.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Content of the secondary button row.
 *
 * When the buttons' needed widths plus the gaps between them fit in
 * `maxWidth`, they go side by side; otherwise they are stacked in a column,
 * each taking the full width.
 */
internal class SecondaryButtonRowContent(
    private val needs: List<Dp>,
    private val gap: Dp,
    private val buttons: List<Pair<String, () -> Unit>>,
    private val height: Dp,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Widths are compared as raw dp values; for example, needs of 80 and 100 with a gap of 8
        // sum to 188 including the gap, which fits a maxWidth of 200.
        val sum = needs.fold(0f) { acc, dp -> acc + dp.value }
        val gapPx = (buttons.size - 1) * gap.value
        val collectiveWidth = sum + gapPx
        val available = maxWidth.value
        // This is the width each button would get if the row were split evenly: (200 - 8) / 2 = 96
        // in that example.
        val equalWidth = (available - gapPx) / buttons.size
        // This only sets the row's weights. When every need fits the even share, the buttons get
        // equal weights; otherwise weights are proportional to the needs, so in the example 100 >
        // 96 gives weights 80 and 100.
        val fitsColumn = needs.all { it.value <= equalWidth }
        if (collectiveWidth <= available) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                buttons.forEachIndexed { i, (label, action) ->
                    SecondaryButton(
                        heightDp = height,
                        modifier = Modifier.weight(if (fitsColumn) 1f else needs[i].value),
                        text = label,
                        onClick = action,
                    )
                }
            }
        } else {
            // Stacked buttons: each takes the full available width.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(gap),
                horizontalAlignment = Alignment.Start,
            ) {
                buttons.forEach { (label, action) ->
                    SecondaryButton(
                        heightDp = height,
                        modifier = Modifier.fillMaxWidth(),
                        text = label,
                        onClick = action,
                    )
                }
            }
        }
    }
}
