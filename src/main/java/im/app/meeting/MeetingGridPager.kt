/*
 * Supplies the content of each pager page. It looks up that page's tenant ids and passes them,
 * with the shared meeting objects, to MeetingGridBoxContent inside a BoxWithConstraints that fills
 * the page with 4 dp padding and centers its content.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.meeting

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One grid page; its tiles count as active only while the pager rests on that page. */
class MeetingGridPager(
    private val pages: List<List<Long>>,
    private val pager: PagerState,
    private val meetings: MeetingManager,
    private val ui: MeetingManager.Ui,
    private val names: Map<Long, String>,
    private val selfTenant: Long,
) : Function4<PagerScope, Int, Composer, Int, Unit> {
    override fun invoke(
        p1: PagerScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        val page = p2
        val `$composer` = p3
        // An index past the end of pages gives an empty page instead of throwing.
        val tenants = pages.getOrNull(page) ?: emptyList()
        // Both conditions are read again on every composition. While the pager scrolls, every page
        // is inactive, including the current one; e.g. dragging from page 1 toward page 2 leaves
        // both inactive until the pager settles.
        val isPageActive = !pager.isScrollInProgress && pager.currentPage == page
        // Each call supplies a new MeetingGridBoxContent holding the current values.
        (::MeetingGridPage as (MeetingGridBoxContent, Composer, Int) -> Unit)(
            MeetingGridBoxContent(
                tenants,
                meetings,
                ui,
                names,
                selfTenant,
                isPageActive,
            ),
            `$composer`,
            0,
        )
    }
}

/** One page: the tile grid in a constraints box with a 4 dp margin. */
@Composable
private fun MeetingGridPage(content: MeetingGridBoxContent) {
    BoxWithConstraints(Modifier.fillMaxSize().padding(4.dp), Alignment.Center) { content(this, currentComposer, 0) }
}
