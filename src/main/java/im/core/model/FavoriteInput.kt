package im.core.model

/** 收藏入参；carry 可为 null。 */
data class FavoriteInput(
    val cid: Long, val msgSeq: Long, val convName: String, val senderName: String, val carry: MessageCarry?,
)
