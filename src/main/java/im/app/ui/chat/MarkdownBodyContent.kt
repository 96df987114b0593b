@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Re-invokes the MarkdownBody composable with every argument captured at creation, so the
 * composition can repeat that exact call. The composer arrives as the first argument, and the
 * second is only cast to Int.
 */
package im.app.ui.chat

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.graphics.Color
import im.core.presentation.MdBlock

// Restart lambda for MarkdownBody: calls it again with the captured arguments.
class MarkdownBodyContent(
    private val blocks: List<MdBlock>,
    private val mine: Long,
    private val link: Long,
    private val accent: Long,
    private val other: Color?,
    private val linkHit: MdLinkHit,
    private val content: Function1<Any?, Any?>,
    private val tint: Color?,
    private val typography: MdTypography,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        p2 as Int
        // Bit 0 is set on the captured changed mask before updateChangedFlags adjusts it. The
        // defaults mask is passed through exactly as captured.
        val updateChangedFlags = updateChangedFlags(changed or 1)
        // Every argument is passed, so the defaults mask is not needed.
        @Suppress("UNCHECKED_CAST")
        (@androidx.compose.runtime.Composable { MarkdownBody(blocks, Color(mine.toULong()), Color(link.toULong()), Color(accent.toULong()), other, linkHit, content as (String) -> Unit, tint, typography) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags)
        return Unit
    }
}
