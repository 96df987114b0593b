/*
 * MdText pairs one leaf's string with the spans that style ranges of it. The links property
 * filters those spans down to the LINK ones.
 */
package im.core.presentation

/**
 * Styled inline text — the [text] of one inline leaf (a paragraph, heading, table cell) plus
 * its inline [spans].
 */
data class MdText(val text: String, val spans: List<MdSpan>) {
    /** The [MdSpan]s that are links. */
    val links: ArrayList<MdSpan>
        get() {
            // A new list is built on every read and keeps the spans' original order.
            val out = ArrayList<MdSpan>()
            for (s in spans) if (s.style == MdStyle.LINK) out.add(s)
            return out
        }
}
