/*
 * Scrolls the given lazy grid instantly to its first item, without animation.
 */
package im.app.ui.media

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollGridToTop(grid: LazyGridState) { grid.scrollToItem(0) }
