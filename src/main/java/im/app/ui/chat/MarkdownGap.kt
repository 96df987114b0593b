/*
 * Supplies the spacing placed between two neighbouring Markdown blocks, read from the typography
 * and wrapped as a Dp. Both blocks are cast to MdBlock but never read, so only the captured kind
 * affects the result.
 */
package im.app.ui.chat

import androidx.compose.ui.unit.Dp
import im.core.presentation.MdBlock

// Gap between two adjacent blocks: the quote gap (kind 0) or the item gap (other kinds).
class MarkdownGap(
    private val typography: MdTypography,
    private val kind: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        p1 as MdBlock
        p2 as MdBlock
        return when (this.kind) {
            0 -> {
                typography.quoteGap
            }
            else -> {
                typography.itemGap
            }
        }
    }
}
