/*
 * When launched in a coroutine, jumps the pager straight to page i without animation.
 */
package im.app.ui.media

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

class ScrollPagerToPageLambda(
    val pager: PagerState,
    val i: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        pager.scrollToPage(i)
    }
}
