package im.core.presentation

/** 进入会话时「N 条新消息」胶囊。 */
object UnreadJump {
    /** [targetSeq] 要跳到的消息；[firstUnread] 为真时跳到第一条未读；[text] 胶囊上的字。 */
    data class Pill(val targetSeq: Long, val firstUnread: Boolean, val text: String)
}
