/*
 * Holds two callbacks. The first reacts to a letter picked on the alphabet index by scrolling the
 * list to the matching section. The second places a grid of measured children row by row.
 */
package im.app.ui.contacts

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Placeable
import im.core.presentation.FriendIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ContactsMergedLambda(
    private val state: MutableState<Char?>,
    private val sections: List<FriendIndex.Section>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val headerCount: Int,
) : Function1<Char?, Unit> {
    override fun invoke(letter: Char?) {
        // A scroll starts only for a non-null letter that differs from the current one, but state
        // is updated on every call, so null clears the selection.
        if (letter != null && letter != state.value) {
            if (sections.isNotEmpty()) {
                // 跳到首个字母不早于所选字母的分组；没有则跳到最后一组。
                val target = FriendIndex.LETTERS.indexOf(letter)
                    .takeIf { it >= 0 }
                    ?.let { pos ->
                        sections.indexOfFirst {
                            // If the sections sit at LETTERS positions 2 and 5 and the picked
                            // letter is at 3, the target is section 1; at 7 nothing matches, so it
                            // falls back to lastIndex; a letter missing from LETTERS gives null
                            // and no scroll.
                            FriendIndex.LETTERS.indexOf(it.letter) >= pos
                        }.takeIf { it >= 0 } ?: sections.lastIndex
                    }
                // Scrolling suspends, so it runs in the given scope, and headerCount is passed
                // through unchanged.
                if (target != null && target >= 0) scope.launch {
                    jumpToSection(listState, sections, target, headerCount)
                }
            }
        }
        state.value = letter
    }
}

private class GridPlacement(
    private val rows: ArrayList<*>,
    private val columns: Int,
    private val placeables: ArrayList<Placeable>,
    private val columnWidths: IntArray,
    private val rowHeights: IntArray,
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) {
            // 逐行放置：每格按列宽右移，每行按行高下移。
            var y = 0
            for (row in 0 until rows.size) {
                var x = 0
                for (column in 0 until columns) {
                    // Placeables are stored row-major, so there must be rows.size × columns of
                    // them, with widths and heights indexed the same way.
                    placeables[row * columns + column].place(x, y)
                    x += columnWidths[column]
                }
                y += rowHeights[row]
            }
        }
    }
}
