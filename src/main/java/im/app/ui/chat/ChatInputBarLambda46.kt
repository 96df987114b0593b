/*
 * Attachment actions: each classId first closes the input panel, then posts either a
 * MediaPickRequest or a file-picking flag to the view model.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.ui.media.MediaPickRequest
import im.core.presentation.PickEntry

class ChatInputBarLambda46(val model: ChatViewModel, val panelState: MutableState<InputPanel>, val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                panelState.value = InputPanel.NONE
                // Both media requests send on "发送"; the album takes up to nine items with the
                // original option, the camera one shot.
                model.mediaPick.value = MediaPickRequest(9, original = true, confirm = "发送", video = true, entry = PickEntry.CHAT_ALBUM)
            }
            1 -> {
                panelState.value = InputPanel.NONE
                model.mediaPick.value = MediaPickRequest(1, album = false, confirm = "发送", video = true)
            }
            else -> {
                panelState.value = InputPanel.NONE
                model.filePicking.value = true
            }
        }
    }
}
