/*
 * Coroutine body that runs loadChat through safeLoad, under the label "chat files", and stores the
 * returned list in chatDelegate for readers of that state.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.core.presentation.FilePickItem
import kotlinx.coroutines.CoroutineScope

/** 加载聊天文件列表并写入状态。 */
private class FilePickChatLoader(
    private val loadChat: suspend () -> List<FilePickItem>,
    private val chatDelegate: MutableState<List<FilePickItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        chatDelegate.value = safeLoad("chat files", loadChat)
    }

}
