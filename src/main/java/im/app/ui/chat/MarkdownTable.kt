@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
/*
 * Re-runs one of two table composables with the same captured table block, styles, text and color,
 * so both share one class. The captured kind decides which composable is called.
 */
package im.app.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import im.core.presentation.MdBlock

// Restart lambda for TableBlock (kind 0) or RuledTable (other kinds).
class MarkdownTable(
    private val block: MdBlock.Table,
    private val styles: MdStyles,
    private val text: String,
    private val color: Color,
    private val changed: Int,
    private val kind: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        p2 as Int
        // As in the other restart classes, bit 0 of the captured changed mask is set before
        // updateChangedFlags adjusts it. p2 is only cast to Int.
        val updateChangedFlags = updateChangedFlags(changed or 1)
        when (kind) {
            0 -> (::TableBlock as (MdBlock.Table, MdStyles, String, Color, Composer, Int) -> Unit)(block, styles, text, color, composer, updateChangedFlags)
            else -> (::RuledTable as (MdBlock.Table, MdStyles, String, Color, Composer, Int) -> Unit)(block, styles, text, color, composer, updateChangedFlags)
        }
        return Unit
    }
}
