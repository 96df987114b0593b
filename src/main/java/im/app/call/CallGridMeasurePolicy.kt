/*
 * Lays out call tiles either as one child filling the whole area or as equal square tiles in a
 * grid with a fixed column count. The tile side is the largest that fits both the width split into
 * columns and the height split into rows, with a gap between tiles. The grid block is centred
 * vertically, and each row is centred horizontally on its own, so a short last row sits in the
 * middle. Example with a 4 px gap, cols 2, three tiles and a 1000×1600 area: there are 2 rows,
 * tileW 498, tileH 798, tile 498, gridH 1000, vMargin 300, and the lone third tile lands at (251,
 * 802).
 */
package im.app.call

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastForEach
import androidx.compose.ui.util.fastForEachIndexed

/**
 * Grid layout for call tiles:
 * - 1 child  → fills the whole area
 * - N>1      → square tiles in a vertically centred grid of [cols] columns;
 *   each row, including a partial last row, is centred horizontally
 */
internal class CallGridMeasurePolicy(val cols: Int) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val W = constraints.maxWidth
        val H = constraints.maxHeight
        val n = measurables.size
        if (n == 1) {
            // Min and max are both pinned, so the single child is exactly W by H whatever it asks
            // for.
            val p = measurables[0].measure(constraints.copy(minWidth = W, minHeight = H, maxWidth = W, maxHeight = H))
            return layout(W, H) { p.place(0, 0) }
        }
        val effCols = cols
        val gap = 4.dp.roundToPx()
        // Ceiling division: 5 tiles in 2 columns give 3 rows.
        val rows = (n + effCols - 1) / effCols
        // Tile fits both axes: column-driven from W, row-driven from H.
        // Use the smaller so square tiles stay inside the available area.
        val tileW = (W - (effCols - 1) * gap) / effCols
        val tileH = (H - (rows - 1) * gap) / rows
        // If the gaps alone exceed the space, the raw size goes negative, so it is clamped to
        // zero.
        val tileSize = minOf(tileW, tileH).coerceAtLeast(0)
        val gridH = tileSize * rows + (rows - 1) * gap
        val vMargin = (H - gridH) / 2
        val placeables = ArrayList<Placeable>(measurables.size)
        measurables.fastForEach { placeables.add(it.measure(Constraints.fixed(tileSize, tileSize))) }
        return layout(W, H) {
            placeables.fastForEachIndexed { idx, p ->
                val row = idx / effCols
                val col = idx % effCols
                // Only the last row can be partial; its count is what is left after the full rows.
                val inRow = if (row == rows - 1) n - row * effCols else effCols
                val rowW = tileSize * inRow + (inRow - 1) * gap
                val hMargin = (W - rowW) / 2
                // Columns step by tile plus gap, starting from this row's own margin.
                p.place(hMargin + col * (tileSize + gap), vMargin + row * (tileSize + gap))
            }
        }
    }
}
