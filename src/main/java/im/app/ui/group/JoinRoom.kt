/*
 * Joins the given room through the account's group client and reports the outcome. alive and
 * pending are single-slot arrays shared with LeaveOnDispose, which sets alive to false and reads
 * pending when the page goes away. On success, pending is cleared and the chat from result.value
 * is opened only while alive is still true. Failures become a toast, and only code 5010 on a live
 * page also resets the room and the code.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.sync.GroupResult
import im.data.network.AppApi
import im.data.network.GroupEntryApi.Room

/**
 * 进房：成功就清掉待退出的房号，页面还在时打开群聊；
 * 失败就提示，超时（5010）且页面还在时清掉房间、回到输入码。结束后解除加入锁定。
 */
internal suspend fun joinRoom(
    account: AccountSession,
    pending: Array<String?>,
    alive: BooleanArray,
    openChat: (String) -> Unit,
    api: AppApi,
    room: Room,
    roomState: MutableState<Room?>,
    codeState: MutableState<String>,
    joiningState: MutableState<Boolean>
) {
    try {
        val groups = account.client.groups
        when (val result = groups.join { api.refresh(room) }) {
            is GroupResult.Success -> {
                // 已进房，离开页面时不必再退出
                pending[0] = null
                // 页面已关闭就不再打开群聊
                if (alive[0]) openChat(result.value.toString()) else Unit
            }

            is GroupResult.Failed -> {
                val code = result.code
                // Codes 5012 and 18000 take their message from groupError instead of the table
                // below.
                val message = if (code != 5012 && code != 18000) {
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
                } else {
                    groupError(result, false)
                }
                // Only 5010 gets extra handling; every other code just shows the message.
                if (result.code == 5010)
                    if (alive[0]) {
                        // 超时：清掉房间，回到输入码
                        if (message != null) Toasts.show(message)
                        pending[0] = null
                        roomState.value = null
                        codeState.value = ""
                    } else Toasts.show(message)
                else Toasts.show(message)
            }
        }
    } finally {
        // Always unlocks joining, even if the call throws or is cancelled.
        joiningState.value = false
    }
}
