/*
 * Loads one older page of chat history, preferring rows already stored locally over a network
 * fetch, and publishes the fetch result and a loading flag cleared once the fetch ends.
 */
package im.app.ui.chat

import im.core.sync.LoadOlderResult
import kotlinx.coroutines.flow.first

/** 向前翻一页历史：窗口已满时先在本地长大窗口，长出新行就到此为止；
 *  否则向服务端拉一页更早的历史，带回新行时再长大窗口。 */
internal suspend fun ChatViewModel.loadOlderPage() {
    // Waits for the first window emission matching the current limit, skipping any window still
    // left from an earlier limit.
    val w = window.first(ChatViewModelLoadOlderWindowLambda(this))
    // 窗口已满 = 本地可能还有更早的行：先只长窗口，长出了新行就不触网。
    if (w.messages.size >= w.limit) {
        val grown = growWindow()
        if (grown.messages.size > w.messages.size) return
    }
    val conv = account.db.conversations.get(cid)
    if (conv?.hasMoreHistory == true && conv.minSeq > conv.historyFloor) {
        // 确实还有更早的历史可拉时才显示 loading。
        _olderLoading.value = true
    }
    try {
        val result = account.client.sync.loadOlder(cid)
        _olderState.value = result
        // Only a Loaded page that brought new rows grows the window.
        if (result is LoadOlderResult.Loaded && result.count > 0) {
            growWindow()
        }
    } finally {
        _olderLoading.value = false
    }
}
