/*
 * Hands the uri to discardCameraSource on the view model's media object.
 */
package im.app.ui.assistant

import im.app.media.discardCameraSource
import android.net.Uri

// Discards the camera capture source behind the given uri.
class DiscardSourceTask(private val model: AssistantViewModel, private val uri: Uri) {
	suspend fun run() = model.media.discardCameraSource(uri)
}
