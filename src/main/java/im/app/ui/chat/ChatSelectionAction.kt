/*
 * Guards the forward and delete flows for selected messages. With an empty selection it posts a
 * prompt to ToastSink; otherwise it sets flagState to true. Kind 0 is forward, and any other kind
 * is delete.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.core.model.Message

class ChatSelectionAction(
    private val viewModel: ChatViewModel,
    private val selectedState: MutableState<List<Message>>,
    private val flagState: MutableState<Boolean>,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when(kind) {
            0 -> {
                if (selectedState.value.isEmpty()) {
                    ToastSink.setValue("先选择要转发的消息")
                } else {
                    flagState.value = true
                }
            }
            else -> {
                if (selectedState.value.isEmpty()) {
                    ToastSink.setValue("先选择要删除的消息")
                } else {
                    flagState.value = true
                }
            }
        }
    }
}
