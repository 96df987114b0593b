/*
 * The account's assistant gate: whether the assistant is open for this account (the page blocks
 * allow "assistant"), the AssistantApi its screens call, the follower that streams a turn (woken
 * when the long connection comes back), and the turn that is running. recheck pulls the page
 * blocks again, for example after the server answered 20000 (assistant off). A turn still running
 * when the chat screen went away is marked; watchRunning then follows it to its end once the
 * connection is up, and clears the mark.
 */
package im.app.assistant

import im.app.AppGraph
import im.core.network.ImConnection
import im.core.presentation.PageBlockData
import im.core.protocol.AssistantTurn
import im.core.sync.PageBlockSync
import im.core.sync.assistant.TurnFollower
import im.data.network.AssistantApi
import im.data.network.AssistantApiImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** 助手入口：是否开通、接口、跟随器与正在运行的一轮。 */
class AssistantGate internal constructor(
    graph: AppGraph,
    /** The long connection; a follower waits on it after a failed read. */
    val db: ImConnection,
    private val pageBlocks: PageBlockSync,
    pageBlockData: StateFlow<PageBlockData>,
    scope: CoroutineScope,
) {
    /** The assistant's REST and event-stream calls. */
    internal val lock: AssistantApi = AssistantApiImpl(graph.http, graph.okHttp)

    /** 企业是否开通了助手（页面配置 allow 含 assistant）。 */
    val allowed: StateFlow<Boolean> = pageBlockData.map { "assistant" in it.allow }
        .stateIn(scope, SharingStarted.Eagerly, "assistant" in pageBlockData.value.allow)

    /** True while a turn left running by the chat screen has not been seen to end. */
    val _ids = MutableStateFlow(false)

    /** The turn the chat screen is following now, 0 when none. */
    val _items = MutableStateFlow(0L)

    /** 重新拉取页面配置，得知助手是否仍开通。 */
    fun recheck() {
        pageBlocks.trigger()
    }

    /** 记下界面正在跟随的一轮（0 = 没有）。 */
    fun localRunning(turnId: Long) {
        _items.value = turnId
    }

    /** A follower for one turn; after a failed read it waits for the connection to be back. */
    internal fun follower(): TurnFollower = TurnFollower(lock, wake = { db.state.first { ConnectedStateCheck()(it) } })

    /** 跟到离开聊天页时仍在运行的那一轮结束，然后清掉标记。 */
    suspend fun watchRunning() {
        _ids.first { it }
        db.state.first { ConnectedStateCheck()(it) }
        val turnId = lock.home().runningTurnId
        if (turnId > 0L && turnId != _items.value) {
            follower().follow(AssistantTurn(turnId)) {}
        }
        _ids.value = false
    }
}
