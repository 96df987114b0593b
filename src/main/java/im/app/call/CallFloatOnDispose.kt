/*
 * onDispose of the chat composer's DisposableEffect: when the composer leaves, the text in its
 * field state is saved as the conversation's draft.
 */
package im.app.call

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import im.app.ui.chat.ChatViewModel

class CallFloatOnDispose(private val classId: Int, private val state: MutableState<*>, private val model: ChatViewModel) : DisposableEffectResult {
    override fun dispose() { (state.value as? TextFieldValue)?.let { model.saveDraft(it.text) } }
}
