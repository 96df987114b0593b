/*
 * Renders the file from a finished fetch as a viewer picture, building the image only from the
 * downloaded file's path and forwarding size reports.
 */
package im.app.ui.media

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import im.app.ui.chat.ViewerPicture
import im.core.presentation.ViewerImage

private class FilePictureContent(private val ready: Fetch.Ready) {
    // Shows the fetched file as a picture inside the zoomable image box.
    val content: @Composable BoxScope.(onSize: (Int, Int) -> Unit) -> Unit = { onSize ->
        ViewerPicture(ViewerImage(0L, 0L, "", localPath = ready.file.path), onSize)
    }
}
