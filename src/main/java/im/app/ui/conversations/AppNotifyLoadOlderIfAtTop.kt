/*
 * Gates loadOlder on two flags that are read at call time.
 */
package im.app.ui.conversations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import im.app.AccountSession
import im.core.model.Conversation
import im.core.model.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 滚到顶部且上次加载未失败时,加载更早的消息。 */
internal fun loadOlderIfAtTop(
    atTop: State<Boolean>,
    olderFailed: MutableState<Boolean>,
    folded: MutableList<Conversation>,
    scope: CoroutineScope,
    loadingOlder: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    limit: MutableIntState,
    account: AccountSession,
) {
    // After a failure, reaching the top does not retry, and loading resumes only once olderFailed
    // is false again.
    if (atTop.value && !olderFailed.value) {
        // loadingOlder is only passed along, and this function does not check it.
        loadOlder(loadingOlder, messages, olderFailed, limit, account, folded, scope)
    }
}

/** Starts loading older messages of [folded] unless a load is already running. */
internal fun loadOlder(
    loadingOlder: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") messages: MutableState<List<Message>>,
    olderFailed: MutableState<Boolean>,
    limit: MutableIntState,
    account: AccountSession,
    folded: MutableList<Conversation>,
    scope: CoroutineScope,
) {
    if (loadingOlder.value) return
    loadingOlder.value = true
    scope.launch { loadOlderMore(folded.toList(), account, olderFailed, limit, loadingOlder) }
}
