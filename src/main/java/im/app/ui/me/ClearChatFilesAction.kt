/*
 * Deletes the chosen chat files, then leaves selection mode and forces a fresh scan.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.ImApplication
import im.app.media.ChatFileKind
import im.app.media.ChatFilesScan
import im.app.media.StorageSpace
import im.app.ui.components.Toasts

suspend fun clearChatFilesAction(
    app: ImApplication,
    store: StorageSpace,
    targets: Map<Long, Set<ChatFileKind>>,
    busy: MutableState<Boolean>,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    scan: MutableState<ChatFilesScan?>,
    round: MutableState<Int>,
) {
    try {
        // The toast shows only if clearChatFiles returns normally. If it throws, the finally still
        // resets busy, but the exception propagates and the resets below are skipped.
        clearChatFiles(app, store, targets)
        Toasts.show("已清理")
    } finally {
        busy.value = false
    }
    selecting.value = false
    selected.value = emptySet()
    scan.value = null    // 下一轮重扫
    // round rises by one per successful clear, for example from 3 to 4.
    round.value = round.value + 1
}
