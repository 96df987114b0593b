/*
 * Looks up a room from the typed digits once the position is known and turns the result into
 * shared UI state. A found room is stored as the shown room and also as pending, the id
 * LeaveOnDispose leaves if the page closes before joining. A failure maps its code to a toast and
 * clears the input.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.data.network.AppApi
import im.data.network.GroupEntryApi.Room
import kotlinx.coroutines.CompletableDeferred

/**
 * 输入码后：等拿到位置再按码找房；找到就记下房号并展示房间，失败就提示并清空输入；
 * 结束后解除输入锁定。
 */
internal suspend fun enterRoom(
    position: CompletableDeferred<Pair<Double, Double>?>,
    pending: Array<String?>,
    api: AppApi,
    digits: String,
    roomState: MutableState<Room?>,
    codeState: MutableState<String>,
    enteringState: MutableState<Boolean>
) {
    try {
        // A null position returns with no request and no toast; finally still unlocks entering.
        val location = position.await() ?: return
        when (val result = fetch { api.pause(digits, location) }) {
            is Fetch.Done -> {
                pending[0] = result.value.roomId
                roomState.value = result.value
            }

            is Fetch.Failed -> {
                val code = result.code
                Toasts.show(
                    when (code) {
                        1000 -> "无法获取你的位置"
                        1004 -> "操作太频繁，请稍后再试"
                        3018 -> "你的企业没有开放添加外部联系人"
                        5001 -> "该群聊已不可用"
                        5003 -> "群人数已满"
                        5010 -> "已超时，请重新输入"
                        5011 -> "对方企业不允许与外部联系人建群"
                        else -> if (code < 0) "网络不可用，请稍后再试" else "操作没有成功，请稍后再试"
                    }
                )
                codeState.value = ""
            }

            Fetch.Loading -> Unit
        }
    } finally {
        // Runs on every exit, including cancellation while awaiting position.
        enteringState.value = false
    }
}
