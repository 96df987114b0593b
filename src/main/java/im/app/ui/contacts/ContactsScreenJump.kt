/*
 * Scrolls a lazy list to the header row of the section at position sectionCount.
 */
package im.app.ui.contacts

import androidx.compose.foundation.lazy.LazyListState
import im.core.presentation.FriendIndex

internal suspend fun jumpToSection(
    listState: LazyListState,
    sections: List<FriendIndex.Section>,
    sectionCount: Int,
    leadingRows: Int,
) {
    // Each earlier section takes its entries plus one header row
    val prior = 0 + sections.take(sectionCount).sumOf { it.entries.size + 1 }
    listState.scrollToItem(leadingRows + prior)
}
