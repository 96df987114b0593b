/*
 * Clears the checked files of one conversation and shows a toast, then navigates back.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.ImApplication
import im.app.media.ChatFileKind
import im.app.media.StorageSpace
import im.app.ui.components.Toasts

/** 清理该会话中勾选的文件，提示后返回；无论成败都结束 busy 状态。 */
internal suspend fun clearConversationFiles(
    app: ImApplication,
    space: StorageSpace,
    cid: Long,
    checked: Set<ChatFileKind>,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
) {
    try {
        // Wraps the single conversation id into the map form that the bulk clear call takes.
        clearChatFiles(app, space, mapOf(cid to checked))
        Toasts.show("已清理")
    } finally { busy.value = false }
    // Reached only when clearing did not throw, so a failure skips both the toast and navigation.
    onBack()
}
