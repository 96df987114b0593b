package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 服务器消息帧。
 * content 为 JSON 负载，缺省为空对象；sig 可为空。
 */
@Serializable
data class ServerMessage(
    val cid: Long,
    val msgId: Long = 0L,
    val msgSeq: Long,
    val clientMsgId: String = "",
    val senderId: Long = 0L,
    val type: String,
    val content: JsonElement = JsonObject(emptyMap()),
    val mentionIds: List<Long> = emptyList(),
    val replyToSeq: Long = 0L,
    val status: Int = 1,
    val ts: Long = 0L,
    val sig: String? = null,
)
