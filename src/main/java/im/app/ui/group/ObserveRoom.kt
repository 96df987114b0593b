/*
 * Polls the room named by roomId while the lifecycle is at least RESUMED. Each tick waits two
 * seconds, refreshes the room and writes the result only if the shown room still has that id, so a
 * late answer can't replace a different room. A 5010 failure resets the shared pending slot, room
 * and code, and ends this run of polling.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.repeatOnLifecycle
import im.app.ui.components.Toasts
import im.data.network.AppApi
import im.data.network.GroupEntryApi.Room
import kotlinx.coroutines.delay

/**
 * 有房时，页面处于前台期间每 2 秒刷新一次房间状态；
 * 超时（5010）就提示、清掉待退出的房并回到输入码。
 */
internal suspend fun observeRoom(
    roomId: String?,
    lifecycle: Lifecycle,
    api: AppApi,
    roomState: MutableState<Room?>,
    pending: Array<String?>,
    codeState: MutableState<String>
) {
    roomId?.let {
        // Suspends until the lifecycle is destroyed; the block is cancelled when the lifecycle
        // leaves RESUMED and restarted when it returns, so a null roomId is the only case that
        // returns at once.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                delay(2_000)
                val result = fetch { api.refresh(it) }
                when (result) {
                    is Fetch.Done -> if (roomState.value?.roomId == it) roomState.value = result.value
                    is Fetch.Failed -> if (result.code == 5010) {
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
                        // With pending cleared, LeaveOnDispose has no room left to leave.
                        pending[0] = null
                        roomState.value = null
                        codeState.value = ""
                        // Ends only this run of the block. After the next resume, roomState is
                        // null, so the id check blocks every write.
                        return@repeatOnLifecycle
                    }

                    // Loading results change nothing and the next tick follows.
                    Fetch.Loading -> Unit
                }
            }
        }
    }
}
