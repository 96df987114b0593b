package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 客户端 → SDK 发送消息请求 */
@Serializable
data class SendMsgReq(
    val cid: Long,
    val clientMsgId: String,
    val type: String,
    val content: JsonElement,
    val mentionIds: List<Long> = emptyList(),
    val replyToSeq: Long = 0,
    val appId: Long = 0,
)
