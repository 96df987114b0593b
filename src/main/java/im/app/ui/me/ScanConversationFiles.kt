/*
 * Runs the chat-file scan and publishes the whole result into the given Compose state.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.media.ChatFilesScan
import im.app.media.StorageSpace

/** 扫描各会话占用。 */
internal suspend fun scanConversationFiles(space: StorageSpace, scan: MutableState<ChatFilesScan?>) {
    scan.value = space.chatFiles.scan()
}
