/*
 * Suspend block that loads a chat record for the given session and reference and publishes the
 * result through two Compose states.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.protocol.ChatRecordContent
import kotlinx.coroutines.CoroutineScope

class ChatRecordScreenKtChatRecordScreen11(
    val account: AccountSession,
    val ref: ChatRecordRef,
    val record: MutableState<ChatRecordContent?>,
    val loaded: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    // Loads the record, then marks loading as done.
    override suspend fun invoke(scope: CoroutineScope) {
        val state = record
        // If loadChatRecord throws, neither state is written, so loaded stays false.
        val content = loadChatRecord(account, ref)
        state.value = content
        loaded.value = true
    }
}
