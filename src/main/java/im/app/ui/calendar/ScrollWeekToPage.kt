/*
 * Animates the week pager to the selected page and skips the animation when it is already there.
 */
package im.app.ui.calendar

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollWeekToPage(pager: PagerState, selectedPage: Int) {
    if (pager.currentPage != selectedPage) pager.animateScrollToPage(selectedPage)
}
