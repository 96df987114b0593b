/*
 * The viewer's save action: once storage access is granted it saves the shown video or picture to
 * the gallery on the captured scope; a failure to resolve or write the file is swallowed.
 */
package im.app.ui.chat

import im.app.ImApplication
import im.core.presentation.GroupQr
import im.core.presentation.ViewerImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ViewerImageAction(
    private val scope: CoroutineScope,
    private val image: ViewerImage,
    private val app: ImApplication,
    private val skipCache: Boolean,
) : () -> Unit {
    constructor(scope: CoroutineScope, app: ImApplication, image: ViewerImage, skipCache: Boolean) : this(scope, image, app, skipCache)

    override fun invoke() {
        scope.launch {
            runCatching {
                if (image.video != null) app.graph.media.saveVideoToGallery(fileOf(app, image, skipCache), GroupQr.fileName(image))
                else app.graph.media.saveToGallery(fileOf(app, image, skipCache), GroupQr.fileName(image))
            }
        }
    }
}
