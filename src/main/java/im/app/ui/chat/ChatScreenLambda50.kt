/*
 * Runs one of two actions on the chat messages chosen by chatScreenSelectedMessages from state and
 * state1: classId 0 deletes them, and any other classId adds them to favorites.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import im.core.presentation.MessageMenu
import kotlinx.coroutines.launch

class ChatScreenLambda50(
    val model: ChatViewModel,
    val state: MutableState<Any?>,
    val state1: MutableState<Any?>,
    val state2: MutableState<Any?>,
    val classId: Int,
) : Function0<Any> {

    override fun invoke(): Unit = when (classId) {
        0 -> kotlin.run {
            chatScreenSelectedMessages(state, state1).let { chosen ->
                if (chosen.isNotEmpty()) model.viewModelScope.launch {
                    model.deleteAll(chosen)
                }
            }
            chatScreenExitSelect(state2, state1)
        }
        else -> kotlin.run { // 收藏已选消息，不可收藏的消息只计数
            val chosen = chatScreenSelectedMessages(state, state1)
            when {
                // With more than 30 messages only a notice is shown and selection stays; otherwise
                // messages that cannot be favorited reach favorite only as a count.
                chosen.size > 30 -> model.notice.value = "一次最多收藏 30 条"
                else -> {
                    val keep = chosen.filter { MessageMenu.favoritable(it) }
                    model.favorite(chosen.size - keep.size, keep)
                    chatScreenExitSelect(state2, state1)
                }
            }
        }
    }
}
