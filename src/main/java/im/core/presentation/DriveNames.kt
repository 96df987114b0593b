/*
 * Checks a proposed drive name and returns the hint for the first rule it breaks, or null if it
 * passes. Checks run in order, so an empty or over-long name is reported before any character
 * rule.
 */
package im.core.presentation

/** 文件名校验。 */
object DriveNames {
    /** 不可见的格式控制符（名字里禁用）。 */
    val INVISIBLE: Set<Int> = setOf(
        0x200B, 0x200C, 0x200D, 0x200E, 0x200F, // 零宽空格、ZWNJ / ZWJ / LRM / RLM
        0x202A, 0x202B, 0x202C, 0x202D, 0x202E, // 双向格式（BiDi）：LRE/RLE/PDF/LRO/RLO
        0x2066, 0x2067, 0x2068, 0x2069, // 方向隔离：LRI/RLI/FSI/PDI
        0xFEFF, // 字节序标记 / 零宽不换行空格 BOM
    )

    /** 名字不合规时返回提示文案，合规返回 null。 */
    fun error(name: String): String? {
        if (name.isEmpty()) return "名字不能为空"
        // Counts code points, so a surrogate pair counts as one character toward the 255 limit.
        if (name.codePointCount(0, name.length) > 255) return "名字最多 255 个字"
        if (name == "." || name == "..") return "名字不合规"
        if (name.endsWith(" ") || name.endsWith(".")) return "名字不能以空格或点结尾"
        for (c in name) {
            if (c in "\\/:*?\"<>|" || Character.isISOControl(c)) return "名字不能含 \\ / : * ? \" < > |"
            if (c.code in INVISIBLE) return "名字不能含 \\ / : * ? \" < > |"
        }
        return null
    }
}
