package im.core.protocol

import kotlinx.serialization.Serializable

/** 发送确认 */
@Serializable
data class SendAck(
    val cid: Long,
    val clientMsgId: String,
    val msgId: Long = 0,
    val msgSeq: Long = 0,
    val ts: Long = 0,
)
