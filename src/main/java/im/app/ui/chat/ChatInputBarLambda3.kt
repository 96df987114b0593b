@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Restart lambda that calls one of four composables, chosen by classId, with the captured number,
 * text and click callback.
 */
package im.app.ui.chat

import im.app.ui.components.SmallButton
import im.app.call.RoundButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import im.app.ui.migrate.Waiting

class ChatInputBarLambda3(val number: Int, val text: String, val onClick: () -> Unit, unused: Int, val classId: Int) : Function2<Composer, Int, Unit> {

    /**
     * The secondary constructor takes its arguments in a different order and fills the unstored
     * slot with 0.
     */
    constructor(text: String, onClick: () -> Unit, number: Int, classId: Int) : this(number, text, onClick, 0, classId)

    /**
     * Each branch builds its flags differently. Branches 0 and 2 use the fixed masks 7 and 49 and
     * pass number as an argument, while branch 1 and the default branch OR number with 1 to form
     * the flags.
     */
    override fun invoke(p1: Composer, p2: Int) = when (classId) {
        0 -> (::PanelItem as (Int, String, () -> Unit, Composer, Int) -> Unit)(number, text, onClick, p1, updateChangedFlags(7))
        1 -> (::SmallButton as (String, () -> Unit, Composer, Int) -> Unit)(text, onClick, p1, updateChangedFlags(number or 1))
        // The call screen's round button takes its colours too: the translucent one of its secondary buttons.
        2 -> (::RoundButton as (Int, String, Color, Color, () -> Unit, Composer, Int) -> Unit)(number, text, Color(0x33FFFFFF), Color.White, onClick, p1, updateChangedFlags(49))
        else -> (::Waiting as (String, () -> Unit, Composer, Int) -> Unit)(text, onClick, p1, updateChangedFlags(number or 1))
    }
}
