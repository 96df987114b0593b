package im.app.ui.chat

import im.app.ImApplication
import im.core.presentation.ViewerImage

/**
 * Asks the media cache to keep the video for this image's URL and name.
 */
internal suspend fun cacheVideoInBackground(app: ImApplication, image: ViewerImage) {
  val url = image.url
  val mediaCache = app.graph.media
  mediaCache.keepCachedVideo(url, image.name)
}
