/*
 * Once images are loaded, removes from the pick selection every id whose key is missing from byId,
 * keeping max and mixed. Nothing runs while the image state is null.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.core.presentation.AlbumImage
import im.core.presentation.PickSelection
import kotlinx.coroutines.CoroutineScope

internal class SelectionPruner(
    private val byId: Map<Long, *>,
    private val imagesDelegate: MutableState<List<AlbumImage>?>,
    private val selectionDelegate: MutableState<PickSelection>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (imagesDelegate.value != null) {
            var value = selectionDelegate.value
            val existing = byId.keys
            val ids: Iterable<Long> = value.ids
            // Drop selected ids whose images are no longer present
            if (!ids.all { it in existing }) {
                // For example, selected ids [3, 7, 9] with byId keys {3, 9} become [3, 9], in
                // their original order.
                value = PickSelection(value.max, ids.filter { it in existing }, value.mixed)
            }
            // When nothing was dropped, the same selection object is written back unchanged.
            selectionDelegate.value = value
        }
    }
}
