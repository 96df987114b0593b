/*
 * Runs the chat-file scan but keeps only its total in Compose state.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.media.StorageSpace

internal suspend fun loadChatFileTotal(space: StorageSpace, chat: MutableState<Long?>) {
    chat.value = space.chatFiles.scan().total
}
