/*
 * Holds the text styles and vertical spacing a Markdown renderer uses, in two fixed presets. Chat
 * is compact, for message bubbles. Assistant has larger body and table text and wider gaps between
 * blocks, for the assistant page. gapBetween chooses the space between two adjacent blocks from
 * these values.
 */
package im.app.ui.chat

import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import im.app.ui.theme.ImType
import im.core.presentation.MdBlock

/**
 * Markdown text styles and block spacing, with one preset for chat bubbles and one for the
 * assistant page.
 */
class MdTypography(
    val body: TextStyle,
    val h1: TextStyle,
    val h2: TextStyle,
    val h3: TextStyle,
    val gap: Dp,
    val headTop: Dp,
    val headBottom: Dp,
    val ruleGap: Dp,
    val rulePad: Dp,
    val quoteIndent: Dp,
    val quoteGap: Dp,
    val itemGap: Dp,
    val cell: TextStyle,
    val cellHead: TextStyle,
    val article: Boolean,
) {
    /**
     * Space before `next`: [headTop] before a heading, [ruleGap] around a rule, [headBottom]
     * after a heading, and [gap] otherwise.
     */
    fun gapBetween(prev: MdBlock, next: MdBlock): Dp = when {
        // Headings are checked first, so a heading always gets headTop, even after a rule or
        // another heading. For example, in Assistant a rule followed by a heading gives 18.dp, not
        // 16.dp.
        next is MdBlock.Heading -> headTop
        // This check comes before the heading check on prev, so a heading followed by a rule gets
        // ruleGap rather than headBottom.
        prev is MdBlock.Rule || next is MdBlock.Rule -> ruleGap
        prev is MdBlock.Heading -> headBottom
        else -> gap
    }

    companion object {
        /**
         * Every gap in this preset is 6.dp, so the kind of block barely changes the spacing; only
         * rulePad and itemGap differ, at 4.dp.
         */
        val Chat = MdTypography(
            body = ImType.body,
            h1 = ImType.title,
            h2 = ImType.head,
            h3 = ImType.body.copy(fontWeight = FontWeight(600)),
            gap = 6.dp,
            headTop = 6.dp,
            headBottom = 6.dp,
            ruleGap = 6.dp,
            rulePad = 4.dp,
            quoteIndent = 8.dp,
            quoteGap = 6.dp,
            itemGap = 4.dp,
            cell = ImType.caption,
            cellHead = ImType.caption.copy(fontWeight = FontWeight(600)),
            article = false,
        )

        /**
         * run builds the scaled body and cell styles once so they can be reused. h3 is based on
         * the 15sp body, and cellHead is the same style as cell, with no bolder weight, unlike
         * Chat.
         */
        val Assistant = run {
            val body = ImType.body.copy(fontSize = 15.sp, lineHeight = 24.sp)
            val cell = ImType.caption.copy(fontSize = 13.sp, lineHeight = 19.sp)
            MdTypography(
                body = body,
                h1 = ImType.title,
                h2 = ImType.head,
                h3 = body.copy(fontWeight = FontWeight(600)),
                gap = 10.dp,
                headTop = 18.dp,
                headBottom = 6.dp,
                ruleGap = 16.dp,
                rulePad = 0.dp,
                quoteIndent = 12.dp,
                quoteGap = 6.dp,
                itemGap = 4.dp,
                cell = cell,
                cellHead = cell,
                article = true,
            )
        }
    }
}
