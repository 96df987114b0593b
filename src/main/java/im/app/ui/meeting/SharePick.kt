/*
 * The share-to-chat pick of a meeting: opens the conversation picker with the given preselection
 * and hands its result to runSharePick; the confirm dialog lists the chosen chats.
 */
package im.app.ui.meeting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.AskDialog
import im.app.ui.container.ConversationInfo
import im.app.ui.container.ConversationPickRequest
import im.app.ui.container.PickTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.pick(
    picker: MutableState<ConversationPickRequest?>,
    onDone: () -> Unit,
    opening: MutableState<Boolean>,
    account: AccountSession,
    confirm: MutableState<List<ConversationInfo>?>,
    targets: List<PickTarget>,
) {
    val request = ConversationPickRequest(true, 9, true, true, "发送给", targets, true)
    picker.value = request
    launch { runSharePick(request, picker, onDone, opening, account, confirm) }
}

@Composable
fun ShareConfirmDialog(session: AccountSession, list: List<ConversationInfo>, onConfirm: () -> Unit, onCancel: () -> Unit) {
    AskDialog("发送给", list.joinToString("、") { it.name }, "发送", onConfirm, onCancel)
}
