/*
 * Draws the action area for one friend request row. It turns the request's status and recipient
 * into either buttons or a status label. Rejecting only records the request in rejectTarget, and
 * whoever watches that state handles the rest. Accepting runs on the given scope. While it runs,
 * the shared busy flag disables both buttons. Success is passed to onAccepted, and a failure's
 * message goes into error.
 */
package im.app.ui.friends

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import im.app.AccountSession
import im.app.ui.components.TopBarButton
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.core.model.FriendRequest
import im.core.presentation.FriendUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 好友申请右侧操作区：待自己处理的申请显示「拒绝 / 通过验证」，其余显示状态文字。
 */
@Composable
internal fun FriendRequestActions(
    account: AccountSession,
    request: FriendRequest,
    colors: ImColors,
    scope: CoroutineScope,
    onAccepted: (FriendRequest) -> Unit,
    busy: MutableState<Boolean>,
    rejectTarget: MutableState<FriendRequest?>,
    error: MutableState<String?>,
) {
    // status：1 已添加，2 已拒绝；其余为待验证，只有接收方可以处理。
    val state = when {
        request.status == 1 -> FriendUi.RequestState.Label("已添加")
        request.status == 2 -> FriendUi.RequestState.Label(
            if (request.toUserId == account.userId) "已拒绝" else "对方已拒绝"
        )
        // Only a pending request addressed to the current user gets buttons. The sender of a
        // pending request sees the waiting label.
        request.toUserId == account.userId -> FriendUi.RequestState.Action
        else -> FriendUi.RequestState.Label("等待验证")
    }
    when (state) {
        FriendUi.RequestState.Action -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Reject does not call the account. It only stores this request as the target for the
            // caller to act on.
            val onReject = remember(request) { { rejectTarget.value = request } }
            Box(
                Modifier.heightIn(min = 32.dp)
                    .clip(RoundedCornerShape(ImRadius.small))
                    .clickable(enabled = !busy.value, onClick = onReject)
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("拒绝", color = colors.text3, softWrap = false, maxLines = 1, style = ImType.buttonSmall)
            }
            Spacer(Modifier.width(4.dp))
            // This request's running accept: a second tap while it runs does not send it again.
            val accepting = remember(request) { mutableStateOf<Job?>(null) }
            val onAccept = remember(scope, onAccepted, account, request) {
                {
                    if (accepting.value?.isActive != true) accepting.value = scope.launch {
                        // The busy flag is set inside the coroutine. runCatching turns any thrown
                        // failure into an error message instead of a crash, and busy is cleared
                        // after either outcome.
                        busy.value = true
                        runCatching { account.acceptFriend(request.requestId) }
                            .onSuccess { onAccepted(request) }
                            .onFailure { error.value = it.message }
                        busy.value = false
                    }
                    // Ending with Unit makes the lambda return Unit instead of the launched Job,
                    // which fits the click handler's type.
                    Unit
                }
            }
            TopBarButton("通过验证", onClick = onAccept, enabled = !busy.value)
        }
        is FriendUi.RequestState.Label -> Text(state.text, color = colors.text4, style = ImType.caption)
    }
}
