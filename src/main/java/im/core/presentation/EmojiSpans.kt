/*
 * Scans text one code point at a time against a hash set built from CardUi.CODEPOINTS. hasAny
 * answers whether any covered emoji occurs, and ranges collects adjacent covered emoji as UTF-16
 * index ranges.
 */
package im.core.presentation

/** 找出文本里 CardUi.CODEPOINTS 覆盖的表情 */
object EmojiSpans {

    val covered: Set<Int> = HashSet<Int>().apply {
        for (cp in CardUi.CODEPOINTS) add(cp)
    }

    fun hasAny(text: String): Boolean {
        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            if (cp in covered) return true
            i += Character.charCount(cp)
        }
        return false
    }

    /** UTF-16 下标区间：相连的表情（含紧跟的 VS16 U+FE0F）合成一段 */
    fun ranges(text: String): List<IntRange> {
        // Stays null until the first run is closed, so text with no covered emoji returns the
        // shared empty list without allocating.
        var list: MutableList<IntRange>? = null
        var runStart = -1
        var runEnd = -1
        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            val cpLen = Character.charCount(cp)
            if (cp in covered) {
                var e = i + cpLen
                if (e < text.length && text[e] == '\uFE0F') e++
                // 与上一段不相连时先收起上一段；list 到有区间时才建
                if (runStart < 0 || i != runEnd) {
                    if (runStart >= 0) (list ?: ArrayList<IntRange>().also { list = it })
                        .add(runStart until runEnd)
                    runStart = i
                }
                // A covered code point that starts exactly at runEnd extends the current run. If X
                // spans indices 1–2 and Y spans 3–4, the result is one range, 1 until 5.
                runEnd = e
                i = e
            } else {
                i += cpLen
            }
        }
        if (runStart >= 0) (list ?: ArrayList<IntRange>().also { list = it })
            .add(runStart until runEnd)
        return list ?: emptyList()
    }
}
