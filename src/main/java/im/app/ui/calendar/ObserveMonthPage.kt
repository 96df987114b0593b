/*
 * Keeps month state in step with the pager: each time the pager settles on a new page, both
 * current and browse are set to that page's month.
 */
package im.app.ui.calendar

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import java.time.YearMonth

internal suspend fun observeMonthPage(
    pager: PagerState,
    base: YearMonth,
    current: MutableState<YearMonth>,
    browse: MutableState<YearMonth>,
) {
    // settledPage changes only after a scroll ends, so pages passed mid-swipe are ignored; page
    // MIN_MONTH_PAGE + 3 maps to base plus three months.
    snapshotFlow { pager.settledPage }.distinctUntilChanged().collect { settledPage ->
        val next = base.plusMonths((settledPage - MIN_MONTH_PAGE).toLong())
        current.value = next
        browse.value = next
    }
}
