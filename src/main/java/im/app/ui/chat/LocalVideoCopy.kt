package im.app.ui.chat

import im.app.ImApplication
import im.core.presentation.ViewerImage
import java.io.File

/**
 * Returns the media cache's local file for the image URL, or null.
 */
internal fun localVideoCopy(app: ImApplication, image: ViewerImage): File? {
  val mediaCache = app.graph.media
  return mediaCache.localCopy(image.url)
}
