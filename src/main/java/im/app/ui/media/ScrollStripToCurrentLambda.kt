/*
 * Animates a strip list so that it scrolls toward the current image's place in the selection.
 */
package im.app.ui.media

import androidx.compose.foundation.lazy.LazyListState
import im.core.presentation.AlbumImage
import im.core.presentation.PickSelection
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

class ScrollStripToCurrentLambda(
    val selection: PickSelection,
    val current: AlbumImage,
    val strip: LazyListState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // An id missing from selection.ids gives -1, and then nothing scrolls. Index 1 scrolls to
        // max(0, -1) = 0, and index 5 scrolls to item 3.
        val index = selection.ids.indexOf(current.id)
        if (index >= 0) {
            // Scrolls so that the current item sits two places after the first visible one.
            strip.animateScrollToItem(max(0, index - 2))
        }
    }
}
