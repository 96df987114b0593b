/*
 * Settings of a one-to-one conversation (and of the file helper): the peer, finding chat history,
 * mute, pin and clearing the history.
 */
package im.app.ui.chat

import androidx.compose.runtime.setValue
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.app.AccountSession
import im.app.ui.components.ActionSheet
import im.app.ui.components.Avatar
import im.app.ui.components.FileHelperAvatar
import im.app.ui.components.MenuRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SectionGap
import im.app.ui.components.SheetAction
import im.app.ui.components.SwitchRow
import im.app.ui.components.Toasts
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * [onOpen] opens the history search; [onSelect] gets the peer's user id when the peer row is
 * tapped.
 */
@Composable
fun SingleChatInfoScreen(
    session: AccountSession,
    cid: Long,
    onBack: () -> Unit,
    onOpen: () -> Unit,
    onSelect: (Any?) -> Unit,
) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // The conversation is null until the database emits, and the whole settings body is empty
    // until then.
    val conv by remember(session, cid) { session.db.conversations.observe(cid) }.collectAsStateWithLifecycle(null)
    val users by session.users.collectAsStateWithLifecycle()
    var clearing by remember { mutableStateOf(false) }
    // Rerun whenever the peer id changes; the first run can see a null conversation.
    LaunchedEffect(conv?.peerId) { ensureConversationPeer(session, conv) }
    // Copied to a local so the delegated conv can be smart-cast.
    val c = conv
    // A conversation whose peer is the user's own id is shown as the file helper.
    val fileHelper = c != null && c.peerId == session.userId
    Column(Modifier.fillMaxSize().background(colors.surfaceSoft)) {
        SecondaryAppBar("聊天信息", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            if (c != null) {
                val name = if (fileHelper) "文件传输助手" else users[c.peerId]?.name.orEmpty()
                // The file helper's row is not tappable, so onSelect is called only with a real
                // peer id.
                Row(
                    Modifier.fillMaxWidth().background(colors.surface)
                        .clickable(enabled = !fileHelper) { onSelect(c.peerId) }
                        .padding(horizontal = PAGE_GUTTER, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (fileHelper) FileHelperAvatar(48.dp) else Avatar(name, c.peerId, 48.dp)
                    Text(name, Modifier.padding(start = 12.dp), color = colors.text, style = ImType.rowTitle)
                }
                SectionGap()
                MenuRow(null, "查找聊天记录", onClick = onOpen)
                SectionGap()
                // The switch shows isMuted from the observed conversation, so it follows the
                // stored value rather than the tap. Any exception from the update is caught and
                // shown as a network toast.
                SwitchRow("消息免打扰", c.isMuted, divider = true) { muted ->
                    scope.launch {
                        runCatching { setConversationMuted(session, c, muted) }.onFailure { Toasts.show("网络不可用，请稍后再试") }
                    }
                }
                // Same pattern as mute: the stored isTop drives the switch, and any failure only
                // shows a toast.
                SwitchRow("置顶聊天", c.isTop) { top ->
                    scope.launch {
                        runCatching { setConversationTop(session, c, top) }.onFailure { Toasts.show("网络不可用，请稍后再试") }
                    }
                }
                SectionGap()
                MenuRow(null, "清空聊天记录", danger = true, onClick = { clearing = true })
            }
        }
    }
    // Placed outside the column; it shows while clearing is set, and its dismissal resets the
    // flag. It passes false because this screen serves only one-to-one chats.
    ClearHistorySheet(session, cid, scope, clearing, false) { clearing = false }
}

/** Confirms clearing a conversation's history; the clear runs in [scope] and reports itself. */
@Composable
fun ClearHistorySheet(
    session: AccountSession,
    cid: Long,
    scope: CoroutineScope,
    visible: Boolean,
    isGroup: Boolean,
    onDismiss: () -> Unit,
) {
    // Nothing is composed while hidden.
    if (!visible) return
    // The clear runs in the caller's scope rather than the sheet's, so it keeps going after the
    // sheet closes. The question text depends on isGroup.
    ActionSheet(
        onDismiss,
        listOf(SheetAction("清空", true) { scope.launch { clearHistory(session, cid) } }),
        if (isGroup) "确定清空本群的聊天记录？" else "确定清空和对方的聊天记录？",
    )
}
