@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
/*
 * Lets the composition call TypingCursor again with the captured theme and underline values. The
 * changed mask gets bit 0 set and goes through updateChangedFlags, and p2 is cast but otherwise
 * unused.
 */
package im.app.ui.chat

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

// Restart lambda for TypingCursor.
class TypingCursorContent(
    private val changed: Int,
    private val theme: Color,
    private val underline: TextUnit,
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        p2 as Int
        val updateChangedFlags = updateChangedFlags(changed or 1)
        (::TypingCursor as (Color, TextUnit, Composer, Int) -> Unit)(theme, underline, composer, updateChangedFlags)
        return Unit
    }
}
