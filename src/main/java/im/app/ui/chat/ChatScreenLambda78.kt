/*
 * Single-argument chat callbacks chosen by classId: 0 clears a flag and runs a friend action with
 * the text, 1 closes the input panel and sends the text, and 2 returns a dispose handler.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.call.CallFloatOnDispose
import im.core.presentation.MentionText

@Suppress("UNCHECKED_CAST")
internal class ChatScreenLambda78(
    val model: ChatViewModel,
    val state: MutableState<*>,
    private val classId: Int,
) : (Any?) -> Any? {
    /**
     * This constructor always fixes classId at 2.
     */
    constructor(state: MutableState<*>, model: ChatViewModel) : this(model, state, 2)
    override fun invoke(actual: Any?): Any? {
        when (classId) {
            0 -> {
                val text = actual as String
                (state as MutableState<Any?>).value = false
                model.requestFriend(text)
            }
            1 -> {
                val text = actual as String
                (state as MutableState<Any?>).value = InputPanel.NONE
                model.send(MentionText(text))
            }
            2 -> return CallFloatOnDispose(17, state, model)
            else -> { if (actual as Boolean) (state as MutableState<Any?>).value = true else model.notice.value = "需要麦克风权限才能发送语音" }
        }
        return Unit
    }
}
