package im.core.presentation

/** 待发正文和其中的 @ 名单。 */
data class MentionText(
    val text: String = "",
    val mentions: List<MentionSpan> = emptyList(),
)
