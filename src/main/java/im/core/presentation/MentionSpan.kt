package im.core.presentation

/** 文本里一段 “@名字”：起点 [offset]、长度 [length]（含 @）与被 @ 的 [userId]。 */
data class MentionSpan(val offset: Int, val length: Int, val userId: Long) {
    val end: Int get() = offset + length
}
