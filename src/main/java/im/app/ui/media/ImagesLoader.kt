/*
 * Loads media store images on the IO dispatcher and publishes them to imagesDelegate, doing
 * nothing while access is DENIED. ImagesCollector keeps the latest batch in a shared reference.
 * This lets a reload replace the shown list once, after collection finishes, instead of batch by
 * batch.
 */
package im.app.ui.media

import im.app.media.load
import im.core.presentation.AlbumImage
import android.content.Context
import androidx.compose.runtime.MutableState
import im.app.media.MediaPermissions.Access
import im.app.media.MediaStoreImages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlin.jvm.internal.Ref

internal class ImagesLoader(
    private val context: Context,
    private val withVideos: Boolean,
    private val accessDelegate: MutableState<Access>,
    private val imagesDelegate: MutableState<List<AlbumImage>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (accessDelegate.value == Access.DENIED) {
            return
        }
        // The first load shows each batch as it arrives; a reload keeps the old list until it is done
        val progressive = imagesDelegate.value == null
        val last = Ref.ObjectRef<List<AlbumImage>?>()
        MediaStoreImages.load(context, withVideos)
            .flowOn(Dispatchers.IO)
            .collect(ImagesCollector(last, progressive, imagesDelegate))
        // If the flow emits nothing during a reload, last.element stays null and the image state
        // is set to null.
        if (!progressive) {
            imagesDelegate.value = last.element
        }
    }
}
