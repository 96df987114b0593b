/*
 * Cancels a message's queued upload and cleans up whatever the send queue handed back for
 * discarding.
 */
package im.app.ui.chat

import im.core.model.Message
import im.core.presentation.OrgTree

import kotlinx.coroutines.launch

internal class ChatViewModelCancelUpload(
    private val model: ChatViewModel,
    private val m: Message,
) {
    suspend fun run() {
        val cancelled = model.account.client.sendQueue.cancelUpload(m.localId)
        val discard = cancelled?.discardPath.orEmpty()
        // Branches are checked in order, so videos reach videos.cancel even with an empty discard
        // path.
        when {
            cancelled == null -> model.notice.value = "\u5DF2\u7ECF\u5728\u53D1\u9001\uFF0C\u4E0D\u80FD\u53D6\u6D88"
            OrgTree.isVideo(m) -> model.account.videos.cancel(m, discard)
            discard.isNotEmpty() -> model.account.scope.launch { ChatViewModelCancelUploadDiscard(model, discard).run() }
        }
    }
}
