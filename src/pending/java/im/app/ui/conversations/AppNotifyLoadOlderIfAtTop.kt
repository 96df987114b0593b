/*
 * Gates loadOlder on two flags that are read at call time.
 */
package im.app.ui.conversations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.State

import im.app.AccountSession
import im.core.model.Conversation
import im.core.model.Message

import kotlinx.coroutines.CoroutineScope

/** 滚到顶部且上次加载未失败时,加载更早的消息。 */
private fun loadOlderIfAtTop(
    atTop: State<Boolean>,
    olderFailed: MutableState<Boolean>,
    folded: MutableList<Conversation>,
    scope: CoroutineScope,
    loadingOlder: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    limit: ParcelableSnapshotMutableIntState,
    account: AccountSession,
) {
    // After a failure, reaching the top does not retry, and loading resumes only once olderFailed
    // is false again.
    if (atTop.value && !olderFailed.value) {
        // loadingOlder is only passed along, and this function does not check it.
        loadOlder(loadingOlder, messages, olderFailed, limit, account, folded, scope)
    }
}
