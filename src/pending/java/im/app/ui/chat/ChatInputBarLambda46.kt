/*
 * Attachment actions: each classId first closes the input panel, then posts either a
 * MediaPickRequest or a file-picking flag to the view model.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.ui.media.MediaPickRequest

class ChatInputBarLambda46(val model: ChatViewModel, val panelState: MutableState<InputPanel>, val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                panelState.value = InputPanel.NONE
                // Both media requests pass the same string and differ only in their numeric and
                // Boolean arguments.
                model.mediaPick.value = MediaPickRequest(9, false, true, "发送", 34)
            }
            1 -> {
                panelState.value = InputPanel.NONE
                model.mediaPick.value = MediaPickRequest(1, false, false, "发送", 76)
            }
            else -> {
                panelState.value = InputPanel.NONE
                model.filePicking.value = true
            }
        }
    }
}
