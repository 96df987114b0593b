/*
 * Chooses what the conversation screen body shows: nothing while the entries are null, the mention
 * inbox in mentions mode, a per-filter empty state, or a lazy list of rows. The when branches are
 * checked in order, so the mentions check comes before any emptiness check. The private EmptyState
 * overload wraps the shared empty-state component and adds an optional PC login bar above it.
 */
package im.app.ui.conversations

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.jk.im.R

import im.app.AccountSession
import im.app.ui.announce.AnnouncementEntry
import im.app.ui.components.EmptyState
import im.core.presentation.ConversationFilter
import im.core.presentation.TimeFormatter

import kotlinx.coroutines.CoroutineScope

/** 会话列表内容：提及模式单独渲染，各 filter 下列表为空时显示空状态，否则渲染 [LazyColumn]。 */
@Composable
internal fun BoxScope.ConversationListContent(
    visible: List<ListEntry>?,
    filter: ConversationFilter,
    account: AccountSession,
    openChatAt: (chatId: Long, nodeId: Long) -> Unit,
    appEntry: im.app.ui.conversations.AppNotifyEntry?,
    listState: LazyListState,
    confirmDelete: MutableState<ListEntry?>,
    pcBanner: String?,
    openPcLogin: () -> Unit,
    notice: MutableState<AnnouncementEntry?>,
    time: TimeFormatter,
    openAnnouncements: () -> Unit,
    scope: CoroutineScope,
    openAppNotify: () -> Unit,
    openChat: (Long) -> Unit,
    rows: MutableState<List<ListEntry>?>,
    addFriend: () -> Unit,
) {
    when {
        // The mention inbox mode renders its own list instead of the conversation rows.
        visible == null -> Unit
        // Mentions mode reads rows instead of visible and treats null rows as an empty list.
        filter == ConversationFilter.MENTIONS -> MentionInboxList(account, rows.value ?: emptyList(), openChatAt)
        // Example: ALL with no visible entries but a pending announcement fails this test, matches
        // none of the later filters, and falls through to the LazyColumn so the announcement row
        // can still show.
        visible.isEmpty() && filter == ConversationFilter.ALL && notice.value == null && appEntry == null -> EmptyState(pcBanner, openPcLogin, addFriend, R.drawable.ic_forum, "还没有会话")
        visible.isEmpty() && filter == ConversationFilter.SINGLE -> EmptyState(pcBanner, openPcLogin, addFriend, R.drawable.ic_forum, "还没有单聊")
        // Group and app empty states pass cta = null instead of the default add-friend label.
        visible.isEmpty() && filter == ConversationFilter.GROUP -> EmptyState(pcBanner, openPcLogin, addFriend, R.drawable.ic_groups, "还没有群聊", cta = null)
        visible.isEmpty() && filter == ConversationFilter.APPS -> EmptyState(pcBanner, openPcLogin, addFriend, R.drawable.ic_grid_view, "还没有应用通知", cta = null)
        else -> LazyColumn(Modifier.fillMaxSize(), listState) { conversationRowsLambda(pcBanner, visible, openPcLogin, appEntry, notice, filter, time, openAnnouncements, scope, account, openAppNotify, openChat, confirmDelete) }
    }
}

/** [ConversationListContent] 的空状态：可选的 PC 登录条，其下为空状态提示及可选的 CTA。 */
@Composable
private fun EmptyState(pcBanner: String?, openPcLogin: () -> Unit, addFriend: () -> Unit, icon: Int, message: String, cta: String? = "添加好友") {
    // The banner takes its natural height, and weight(1f) gives the remaining space to the empty
    // state.
    Column(Modifier.fillMaxSize()) {
        pcBanner?.let { PcLoginBar(it, openPcLogin) }
        Box(Modifier.weight(1f)) {
            // This resolves to the shared component's overload through its different parameter
            // list, so it does not call itself.
            EmptyState(icon, message, actionLabel = cta, onAction = addFriend)
        }
    }
}
