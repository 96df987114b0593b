/*
 * Builds the grid item content that draws the album image at each index, along with its selection
 * badge and its tap handlers.
 */
package im.app.ui.media

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.core.presentation.AlbumImage
import im.core.presentation.PickSelection

/**
 * The order is the 1-based position in the selection, with 0 for unselected. Dimming marks
 * unselected images once the selection is full. For example, with ids [5, 9] and max 2, image 9
 * gets order 2, and image 7 gets order 0 and is dimmed.
 */
internal fun AlbumImageCellContent(
    items: List<AlbumImage>,
    multi: Boolean,
    shown: List<AlbumImage>,
    byId: Map<*, *>,
    onDone: (Any?) -> Unit,
    req: MediaPickRequest,
    selection: MutableState<PickSelection>,
    preview: MutableState<PreviewAt?>,
    original: MutableState<Any?>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val img = items[index]
    ImageCell(image = img, showBadge = multi, index = selection.value.ids.indexOf(img.id) + 1, dimmed = multi && selection.value.ids.size >= selection.value.max && img.id !in selection.value.ids, onClick = remember(multi, shown, img, byId, onDone, req) { AlbumImageTap(multi, shown, img, preview, onDone, req, byId, original) }, onToggle = remember(img) { { albumPageToggle(selection, img.id) } })
}
