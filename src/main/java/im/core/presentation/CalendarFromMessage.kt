/*
 * Text helpers for turning a message into an event: the message types allowed, flattening text to
 * one line, and cutting it to a count of code points.
 */
package im.core.presentation

/** 从一条消息建日程。 */
object CalendarFromMessage {
    /** 能建日程的消息类型。 */
    val TYPES: Set<String> = setOf("text", "file", "location", "card", "chat_record")

    /** 压成一行：去掉控制字符，连续空白并成一个空格，去掉首尾空白。 */
    fun oneLine(text: String): String =
        OrgTree.strip(text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ')).replace(SPACES, " ").trim()

    /** 最多 [n] 个码点，不拆开代理对。 */
    fun take(n: Int, text: String): String =
        if (text.codePointCount(0, text.length) <= n) text else text.substring(0, text.offsetByCodePoints(0, n))

    private val SPACES = Regex("\\s+")
}
