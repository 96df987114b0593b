package im.core.model

/** 会话里缺失的一段 seq（from..to）；[canFill] 表示能否从服务端补回。 */
data class MessageGap(
    val cid: Long,
    val fromSeq: Long,
    val toSeq: Long,
    val canFill: Boolean,
)
