/*
 * Finds the message behind a viewer image and puts it into forwarding state, or shows a toast when
 * forwarding can't happen yet.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.Message
import im.core.presentation.ViewerImage

/**
 * Resolves the original [Message] for the viewer's 转发 action and hands it to [forwarding].
 *
 * The message comes from [ViewerImage.source], or else from a lookup by localId. If no message
 * is found or the image hasn't been sent yet (`url` empty), a toast explains instead.
 */
class ForwardImageAction(
    private val image: ViewerImage,
    private val account: AccountSession,
    private val forwarding: MutableState<Message?>,
) {
    suspend fun run() {
        // source wins, and the database lookup by localId only runs when source is null.
        val msg = image.source ?: account.db.messages.byLocalId(image.localId)
        if (msg == null || image.url.isEmpty()) {
            // Both failure cases share one toast, and forwarding keeps whatever value it already
            // had.
            Toasts.show("图片还没发送完，稍后再转发")
            return
        }
        forwarding.value = msg
    }
}
