/*
 * Keeps week state in step with the pager: each time the pager settles on a new page, both current
 * and select are set to that page's date.
 */
package im.app.ui.calendar

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import java.time.LocalDate

internal suspend fun observeWeekPage(
    pager: PagerState,
    base: LocalDate,
    current: MutableState<LocalDate>,
    select: MutableState<LocalDate>,
) {
    // settledPage changes only after a scroll ends, so pages passed mid-swipe are ignored; page
    // MIN_WEEK_PAGE + 2 maps to base plus two weeks.
    snapshotFlow { pager.settledPage }.distinctUntilChanged().collect { settledPage ->
        val next = base.plusWeeks((settledPage - MIN_WEEK_PAGE).toLong())
        current.value = next
        select.value = next
    }
}
