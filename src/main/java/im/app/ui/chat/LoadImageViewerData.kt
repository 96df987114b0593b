/*
 * Loads the image and file messages sharing the anchor message's cid, then publishes a start index
 * and the list into Compose state.
 */
package im.app.ui.chat

import im.core.presentation.ViewerImage

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadImageViewerData(
  account: AccountSession,
  localId: Long,
  start: MutableState<Int>,
  images: MutableState<List<ViewerImage>>,
) {
  val db = account.db
  val anchor = db.messages.byLocalId(localId)
  // An unknown localId gives an empty list instead of failing.
  val list = if (anchor == null) emptyList() else db.messages.ofTypes(anchor.cid, setOf("image", "file"))
  // Position work runs off the main thread.
  val (imgs, startIndex) = withContext(Dispatchers.Default) { viewerImages(list, localId) }
  start.value = startIndex
  images.value = imgs
}
