/*
 * Writes the viewer image's file into the device gallery through the app's media service and
 * reports the outcome with a toast.
 */
package im.app.ui.chat

import im.app.ImApplication
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.presentation.GroupQr
import im.core.presentation.ViewerImage

/**
 * Saves the viewer image into the gallery. Picks the file via `fileOf`, hands it to the media
 * files, wraps the whole thing in a runCatching, and finally shows a toast.
 */
class SaveImageAction(
    private val app: ImApplication,
    private val image: ViewerImage,
    private val direct: Boolean,
) {
    suspend fun run() {
        // An error from fileOf, the file name lookup or the gallery save ends up in the same
        // onFailure branch.
        runCatching {
            val media = app.graph.media
            val file = fileOf(app, image, direct)
            val name = GroupQr.fileName(image)
            media.saveToGallery(file, name)
        }.fold(
            onSuccess = { Toasts.show("已保存到相册") },
            onFailure = {
                ImLog.sink.log('W', "ImageViewer", "save failed", it)
                Toasts.show("保存失败")
            },
        )
    }
}
