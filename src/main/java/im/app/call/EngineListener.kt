/*
 * The call engine's link back to its CallManager: TrtcEngine's SDK callbacks reach the manager
 * through it, and connection changes show as the weak-network flag of the current call.
 */
package im.app.call

/** TRTC 事件回调的接收方：[manager] 为当前通话编排器。 */
class EngineListener(val manager: CallManager) {
    /** 断网（[lost] = true）/恢复：更新当前通话的弱网标记。 */
    fun onConnection(lost: Boolean) {
        val cur = manager._state.value ?: return
        manager._state.value = cur.copy(weakNetwork = lost)
    }
}
