package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * 收藏项的来源快照：会话、消息序号与发送者信息。
 */
@Serializable
data class ServerFavoriteSource(
    val cid: Long = 0,
    val msgSeq: Long = 0,
    val convType: Int = 1,
    val convName: String = "",
    val senderId: Long = 0,
    val senderName: String = "",
    val ts: Long = 0,
)
