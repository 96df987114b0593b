/*
 * Waits for the picker's result and turns the chosen targets into conversation infos stored in
 * confirm. The opening flag is raised while user targets need a single chat opened, and it is
 * always cleared afterwards. A failed lookup logs, shows a toast and reopens the picker with the
 * same targets, leaving confirm unchanged.
 */
package im.app.ui.meeting

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.app.FriendRepository
import im.app.ui.chat.conversationInfo
import im.app.ui.components.Toasts
import im.app.ui.container.ConversationInfo
import im.app.ui.container.ConversationPickRequest
import im.app.ui.container.PickTarget
import im.core.model.ImLog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.runSharePick(
    req: ConversationPickRequest,
    picker: MutableState<ConversationPickRequest?>,
    onDone: () -> Unit,
    opening: MutableState<Boolean>,
    account: AccountSession,
    confirm: MutableState<List<ConversationInfo>?>,
) {
    val targets = req.result.await()
    picker.value = null
    // A null or empty result ends the flow through onDone without touching opening or confirm.
    if (targets.isNullOrEmpty()) { onDone(); return }
    val needsLoading = targets.any { it is PickTarget.User }
    opening.value = needsLoading
    confirm.value = try {
        // FileHelper targets are dropped, so a pick of only the file helper stores an empty list.
        targets.mapNotNull { target: PickTarget ->
            when (target) {
                is PickTarget.FileHelper -> null
                is PickTarget.Conversation -> conversationInfo(account, target.cid)
                is PickTarget.User -> conversationInfo(account, account.openSingleChat(target.userId))
            }
        }
    } catch (ce: CancellationException) {
        // 取消不当作打开失败处理
        throw ce
    } catch (e: Exception) {
        ImLog.sink.log('W', "MeetingShare", "open conversation failed", e)
        Toasts.show(FriendRepository.errorText(e))
        // 以当前选择重新发起选择
        pick(picker, onDone, opening, account, confirm, targets)
        return
    } finally {
        opening.value = false
    }
}
