/*
 * Records every emitted batch in last, and writes it to the shared image state at once only when
 * progressive is set. Otherwise the caller publishes the final batch after the flow completes.
 */
package im.app.ui.media

import im.core.presentation.AlbumImage
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ImagesCollector(
    private val last: Ref.ObjectRef<List<AlbumImage>?>,
    private val progressive: Boolean,
    private val imagesDelegate: MutableState<List<AlbumImage>?>,
) : FlowCollector<List<AlbumImage>> {
    override suspend fun emit(value: List<AlbumImage>) {
        last.element = value
        if (progressive) {
            imagesDelegate.value = value
        }
    }
}
