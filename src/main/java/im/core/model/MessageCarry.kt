package im.core.model

/** 随请求携带的一条已签名消息（收藏等场景把原消息带给服务端核验）。 */
data class MessageCarry(
    val msgSeq: Long,
    val senderId: Long,
    val ts: Long,
    val type: String,
    val content: String,
    val sig: String,
)
