/*
 * Scans the store's chat files and replaces scan's value with the result.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.media.ChatFilesScan
import im.app.media.StorageSpace

suspend fun loadChatFiles(
    store: StorageSpace,
    scan: MutableState<ChatFilesScan?>,
) {
    scan.value = store.chatFiles.scan()
}
