package im.core.presentation

/**
 * 一条消息提醒：所在会话、消息序号、时间、会话名和要显示的一行字。
 */
data class MessageReminder(
    val cid: Long,
    val seq: Long,
    val at: Long,
    val convName: String,
    val line: String,
)
