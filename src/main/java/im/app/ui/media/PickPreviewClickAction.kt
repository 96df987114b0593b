/*
 * Click handlers written as function objects. PickPreviewClickAction looks up an image's position
 * by id and scrolls the pager to that page. ChatFileClickAction reads the shared selecting flag to
 * decide between editing the selection set and calling the open callback.
 */
package im.app.ui.media

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import im.core.presentation.AlbumImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PickPreviewClickAction(
    private val id: Long,
    private val images: List<AlbumImage>,
    private val scope: CoroutineScope,
    private val pager: PagerState,
) : () -> Unit {
    override fun invoke() {
        // indexOfFirst gives -1 when no image has this id, so an unknown id is ignored; an id held
        // by the third image gives page 2.
        val index = images.indexOfFirst { it.id == id }
        if (index >= 0) scope.launch { pager.animateScrollToPage(index) }
    }
}

/** 选择模式下切换该文件的选中状态，否则打开该文件。 */
internal class ChatFileClickAction(
    private val id: Long,
    private val onOpen: (Long) -> Unit,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) {
            // A new set is built instead of changing the old one, so assigning it updates the
            // state and readers see the change.
            selected.value = if (selected.value.contains(id)) selected.value - id else selected.value + id
        } else {
            onOpen(id)
        }
    }
}
