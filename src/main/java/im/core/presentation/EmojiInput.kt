/*
 * Builds the emoji panel list, replaces a draft's selection with a chosen emoji through
 * OrgTree.onTextChanged, and trims a usage history down to emoji that are on the panel.
 */
package im.core.presentation

/** 表情面板内容：EmojiFaces 的表情在前，再接一组常用 emoji */
object EmojiInput {

    val ALL: List<String> = EmojiFaces.CODES + listOf(
        0x1F44D, 0x1F44E, 0x1F44C, 0x1F44F, 0x1F64F, 0x1F4AA,
        0x1F91D, 0x1F44B, 0x1F440, 0x1F525, 0x1F389, 0x1F4AF,
        0x1F496, 0x1F494, 0x1F339, 0x1F37B, 0x2705, 0x274C,
        0x2753, 0x2757, 0x1F4A4, 0x1F648, 0x1F31E, 0x1F319,
        0x1F50B, 0x1F50C, 0x1F697, 0x1F4CD, 0x1F4F7, 0x1F4DE,
        0x23F0, 0x1F4A9,
    ).map { String(Character.toChars(it)) }

    /**
     * Hash set copy of ALL, so membership checks in recentOf don't scan the list.
     */
    val known: Set<String> = HashSet(ALL)

    /** 用表情替换草稿的当前选区，交给 OrgTree.onTextChanged，光标落在表情之后 */
    fun insert(text: MentionText, start: Int, end: Int, emoji: String) = run {
        val normalized = text.text
        // Bounds are swapped and clamped before use: start 7 and end 2 on a 5-char draft give lo 2
        // and hi 5. The cursor then lands at lo plus the emoji's UTF-16 length.
        val lo = minOf(start, end).coerceIn(0, normalized.length)
        val hi = maxOf(start, end).coerceIn(0, normalized.length)
        OrgTree.onTextChanged(
            text,
            normalized.replaceRange(lo, hi, emoji),
            lo + emoji.length,
        )
    }

    /** 最近使用的表情：只留面板里有的，去重后最多 8 个 */
    fun recentOf(used: List<String>): List<String> =
        used.filter { it in known }.distinct().take(8)
}
