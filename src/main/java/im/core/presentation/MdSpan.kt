package im.core.presentation

/**
 * A styled run of an [MdText] from [start] to [end], with its inline [style] and, for links,
 * the [url] it points to.
 */
data class MdSpan(val start: Int, val end: Int, val style: MdStyle, val url: String)
