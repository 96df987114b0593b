/*
 * Lists the outcomes a call event can lead to. Cases with no data are singletons; the others carry
 * either the full ServerCall or only a call ID.
 */
package im.core.presentation

import im.core.protocol.ServerCall

sealed interface CallReaction {
    /** 通话已在其他设备接听。 */
    data object AnsweredElsewhere : CallReaction

    /** 通话已连接。 */
    data object Connected : CallReaction

    /** 通话已结束。 */
    data class Ended(val call: ServerCall) : CallReaction

    /** 忽略。 */
    data object Ignore : CallReaction

    /** 以忙碌拒绝 [callId]。 */
    data class RejectBusy(val callId: Long) : CallReaction

    /** 来电响铃。 */
    data class Ring(val call: ServerCall) : CallReaction

    /** 过期的通话 [callId]。 */
    data class Stale(val callId: Long) : CallReaction

    /** 通话已更新。 */
    data class Updated(val call: ServerCall) : CallReaction
}
