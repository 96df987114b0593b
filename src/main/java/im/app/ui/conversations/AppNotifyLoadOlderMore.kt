/*
 * Loads older messages for each conversation in turn, then sets the failure flag, the display
 * limit and the loading flag from the totals.
 */
package im.app.ui.conversations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState

import im.app.AccountSession
import im.core.model.Conversation
import im.core.sync.LoadOlderResult

/** 逐个会话加载更早的消息;有失败且无新增时标记失败,有新增则把条数上限加 50。 */
internal suspend fun loadOlderMore(
    more: List<Conversation>,
    account: AccountSession,
    olderFailed: MutableState<Boolean>,
    limit: MutableIntState,
    loadingOlder: MutableState<Boolean>,
) {
    var total = 0
    var failed = false
    more.forEach { conv ->
        when (val result = account.client.sync.loadOlder(conv.cid)) {
            is LoadOlderResult.Loaded -> total += result.count
            is LoadOlderResult.Failed -> failed = true
            LoadOlderResult.NoMore -> Unit
        }
    }
    // Failures count only when nothing loaded, so one Failed plus a Loaded of 5 leaves olderFailed
    // false.
    olderFailed.value = failed && total == 0
    if (total > 0) {
        // The limit grows by a fixed 50, however many messages arrived.
        limit.intValue = limit.intValue + 50
    }
    loadingOlder.value = false
}
