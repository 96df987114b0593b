/*
 * Renders the member picker's confirm button. In create mode it creates a group from the selected
 * user ids and opens the new chat. In invite mode it submits the selection for the existing group
 * and goes back on success. The shared busy flag disables the button and blocks a second request
 * while one is running. Failures are written to the shared message state.
 */
package im.app.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.AccountSession
import im.app.ui.components.TopBarButton
import im.core.sync.GroupResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RowScope.PickMembersTopBarAction(
    scope: CoroutineScope,
    mode: PickMode,
    account: AccountSession,
    openChat: (Long) -> Unit,
    groupId: Long,
    onBack: () -> Unit,
    selected: MutableState<List<Long>>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    val creating = mode == PickMode.CREATE_GROUP
    val canAct = selected.value.isNotEmpty() && !busy.value
    // Busy text takes priority, then a plain confirm label, then the confirm label with a count;
    // for example, three picks show (3).
    val label = when {
        busy.value -> if (creating) "创建中…" else "邀请中…"
        selected.value.isEmpty() -> "确定"
        else -> "确定（${selected.value.size}）"
    }
    TopBarButton(label, canAct, Modifier.padding(end = 8.dp)) {
            // This guards against taps that arrive before recomposition disables the button, and
            // busy is set before the launch so a second tap returns here.
            if (busy.value) return@TopBarButton
            busy.value = true
            scope.launch {
                try {
                    when (mode) {
                        PickMode.CREATE_GROUP -> {
                            // The group is created without a name
                            when (
                                val result =
                                    account.client.groups.create("", selected.value)
                            ) {
                                is GroupResult.Success -> openChat(result.value)
                                is GroupResult.Failed ->
                                    message.value = groupError(result, false)
                            }
                        }

                        PickMode.INVITE -> {
                            when (
                                val result =
                                    account.client.groups.call(
                                        account.client.groups.acceptInvitation(
                                            groupId,
                                            selected.value,
                                        ),
                                    )
                            ) {
                                is GroupResult.Success -> onBack()
                                is GroupResult.Failed ->
                                    message.value = groupError(result, false)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Thrown exceptions, unlike Failed results, always get this fixed text
                    // whatever their cause.
                    message.value = "网络不可用，请稍后再试"
                } finally {
                    // This runs after success, failure or exception alike, so the button becomes
                    // usable again.
                    busy.value = false
                }
            }
        }
}
