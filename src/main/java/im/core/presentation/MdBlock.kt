/*
 * MdBlock values form a tree: Quote nests further blocks, a Bullets list nests blocks through its
 * MdItem entries, and Paragraph, Heading and Table cells end in MdText leaves. Code and Rule stand
 * on their own.
 */
package im.core.presentation

/**
 * A block-level node of a rendered markdown document — paragraphs, headings, lists, tables,
 * quotes, fences, rules. Leaves wrap styled [MdText].
 */
sealed interface MdBlock {
    data class Paragraph(val text: MdText) : MdBlock
    data class Heading(val level: Int, val text: MdText) : MdBlock

    /** A blockquote container holding its own [blocks]. */
    data class Quote(val blocks: List<MdBlock>) : MdBlock

    /** A bullet or ordered list — one [MdItem] per item. */
    class Bullets(val items: List<MdItem>, val ordered: Boolean) : MdBlock {
        /**
         * Bullets is a plain class, so equality is written by hand. Two lists are equal when the
         * ordered flag matches and the item lists hold equal items in the same order, as a data
         * class would compare them.
         */
        override fun equals(other: Any?): Boolean =
            this === other || (other is Bullets && ordered == other.ordered && items == other.items)

        override fun hashCode(): Int = ordered.hashCode() * 31 + items.hashCode()

        override fun toString(): String = "Bullets(ordered=$ordered, items=$items)"
    }

    /** A fenced block — [code] is the inner source, [lang] the info string (may be null). */
    data class Code(val code: String, val lang: String?) : MdBlock

    /** A table — its [header] cells, the column [aligns] and its [rows]. */
    data class Table(val header: List<MdText>, val aligns: List<MdAlign>, val rows: List<List<MdText>>) : MdBlock

    /** A thematic break. */
    data object Rule : MdBlock
}
