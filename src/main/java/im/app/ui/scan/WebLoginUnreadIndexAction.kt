package im.app.ui.scan

import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyListState
import im.app.ui.chat.ChatUi
import im.app.ui.chat.seqOfItem
import im.core.presentation.UnreadJump

// 未读跳转：在 items.asReversed() 里找目标下标；不在列表当前项数范围内时返回 -1。
private class WebLoginUnreadIndexAction(
    private val pill: UnreadJump.Pill,
    private val lazyListState: LazyListState,
    private val chatState: MutableState<ChatUi>,
    private val seq: Long,
) : () -> Int {
    override fun invoke(): Int = run {
        val reversed = chatState.value.items.asReversed()
        val revIdx = if (pill.firstUnread) {
            // 第一条未读：seq 大于已读位置的最后一项
            reversed.indexOfLast { msg -> seqOfItem(msg) > seq }
        } else {
            reversed.indexOfFirst { msg -> seqOfItem(msg) == pill.targetSeq }
        }
        if (revIdx >= 0 && lazyListState.layoutInfo.totalItemsCount > revIdx) revIdx else -1
    }
}
