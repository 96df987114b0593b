/*
 * Replaces `[name]` tokens whose inner text is a known CardUi name with one private-use character
 * each. find supplies sorted, non-overlapping hits. display builds the shown text from them, and
 * Display.toRaw maps shown positions back to the original text.
 */
package im.core.presentation

/** 文本里的 `[名]` 表情：查找，并换成 PUA 占位字符显示。 */
object EmojiFaces {
    val NAMES = CardUi.NAMES.asList()
    val CODES = ArrayList(NAMES.map { "[$it]" })
    val indexOf = NAMES.withIndex().associate { it.value to it.index }
    val maxName = NAMES.maxOf { it.length }

    /**
     * `[名]` 换成占位字符（PUA `U+E000+index`）后的显示串；[toRaw] 把显示串下标换回原串下标。
     */
    class Display(val text: String, val hits: List<Hit>) {
        fun toRaw(shown: Int): Int {
            var injected = 0
            for (h in hits) {
                if (shown <= h.start - injected) break  // 在此之前
                // A token of raw length L shows as one char, so later positions shift by L-1. For
                // example, with a hit at [1,5), shown index 2 maps to raw 5, while shown 1 stays
                // 1.
                injected += h.end - h.start - 1         // 此处原长 → 显示少这么多
            }
            return shown + injected
        }
    }

    fun display(text: String): Display {
        val hits = find(text)
        if (hits.isEmpty()) return Display(text, hits)
        val sb = StringBuilder(text.length)
        var r = 0
        for (h in hits) { sb.append(text, r, h.start); sb.append((0xE000 + h.index).toChar()); r = h.end }
        sb.append(text, r, text.length)
        return Display(sb.toString(), hits)
    }

    fun indexOf(sequence: CharSequence, c: Char, from: Int): Int {
        val n = sequence.length
        var i = from
        while (i < n) { if (sequence[i] == c) return i; i++ }
        return -1
    }

    data class Hit(val start: Int, val end: Int, val index: Int)  // [start,end)

    /** 文中出现的表情 `[名]`。一趟扫描。 */
    fun find(text: CharSequence): List<Hit> {
        if (indexOf(text, '[', 0) < 0) return emptyList()
        var hits: ArrayList<Hit>? = null
        var start = indexOf(text, '[', 0)
        while (start >= 0) {
            val end = indexOf(text, ']', start + 1)
            if (end < 0) break
            val nlen = end - start - 1
            // Skips the lookup when the bracket content is empty or longer than any name.
            val i = if (nlen in 1..maxName) indexOf[text.subSequence(start + 1, end).toString()] else null
            if (i != null) {
                if (hits == null) hits = ArrayList()
                hits.add(Hit(start, end + 1, i)); start = indexOf(text, '[', end + 1)
            } else start = indexOf(text, '[', start + 1)
        }
        return hits ?: emptyList()
    }
}
