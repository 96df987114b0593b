/*
 * Handles a tap on an album image as a plain () -> Unit, so it can be passed directly as an
 * onClick. In multi-select it opens a preview of the shown list. Otherwise it confirms the pick at
 * once.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.core.presentation.AlbumImage
import kotlin.collections.listOf

internal class AlbumImageTap(
    private val multi: Boolean,
    private val shown: List<AlbumImage>,
    private val img: AlbumImage,
    private val preview: MutableState<PreviewAt?>,
    private val onDone: (Any?) -> Unit,
    private val req: MediaPickRequest,
    private val byId: Map<*, *>,
    private val original: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        if (multi) {
            // The preview starts at this image's position in shown. indexOf gives -1 when the
            // image is not in that list.
            preview.value = PreviewAt(shown, shown.indexOf(img))
        } else {
            // In single mode the tapped image is the whole result, so only its id is passed.
            albumPageConfirm(
                onDone,
                req,
                byId,
                original,
                listOf(img.id)
            )
        }
    }
}
