/*
 * Pure selection logic for text messages: isAll tests whether a half-open Range covers the whole
 * text. snap moves a single endpoint onto a grapheme boundary using the JDK character
 * BreakIterator, so clusters are not split.
 */
package im.core.presentation

import java.text.BreakIterator

/**
 * 文本消息"选择模式"的纯逻辑：全选判定 / 字形吸附（防 grapheme 拆分）。
 */
object TextSelection {

    /** 选区范围 [start, end)，半开区间。 */
    class Range(val start: Int, val end: Int) {
        override fun equals(other: Any?) = other is Range && start == other.start && end == other.end
        override fun hashCode(): Int = 31 * start.hashCode() + end.hashCode()
        override fun toString(): String = "Range(start=$start, end=$end)"
    }

    /** 部分选区的菜单项：复制 / 转发 / 全选。 */
    val PARTIAL_MENU = listOf(
        MenuItem(MenuAction.COPY, true),
        MenuItem(MenuAction.FORWARD, true),
        MenuItem(MenuAction.MULTI_SELECT, true),
    )

    /**
     * 全选判定：start <= 0 且 end >= text.length 即视为 select-all（含空文本）。
     */
    fun isAll(text: String, r: Range): Boolean =
        r.start <= 0 && r.end >= text.length

    /**
     * 把选区端点吸附到最近字形边界，防 ZWJ emoji / 组合字符被选择拆开。
     * 索引超界 → 夹到 0 / text.length；距离相等时取前一个边界。
     */
    fun snap(index: Int, text: String): Int {
        // Out-of-range indexes are clamped before the iterator is built, so preceding and
        // following are only called strictly inside the text.
        if (index <= 0) return 0
        if (index >= text.length) return text.length
        val boundaries = BreakIterator.getCharacterInstance()
        boundaries.setText(text)
        if (boundaries.isBoundary(index)) return index
        val preceding = boundaries.preceding(index)
        val following = boundaries.following(index)
        // Ties go backward: index 5 between boundaries 3 and 7 snaps to 3.
        return if (index - preceding <= following - index) preceding else following
    }
}
