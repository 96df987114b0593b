/*
 * Stores the arguments of one of three composable calls and repeats that call when invoked with a
 * Composer. The integer that passes through updateChangedFlags depends on which call is chosen.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.app.meeting.FloatIcon
import im.app.ui.friends.EntryRow

// kind selects the composable to re-invoke: 0 = title bar button, 1 = float icon, else entry row.
class TitleBarButtonContent(
    val primary: Int,
    val text: String,
    val onClick: () -> Unit,
    val secondary: Int,
    val kind: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Always sets kind to 0, so objects built this way re-invoke TitleBarTextButton. Text comes
     * first here, unlike in the primary constructor.
     */
    constructor(text: String, onClick: () -> Unit, primary: Int, secondary: Int) :
        this(primary, text, onClick, secondary, 0)

    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            // For this branch, primary is the changed mask that gets bit 0 set, and secondary
            // passes through unchanged.
            0 -> (::TitleBarTextButton as (String, () -> Unit, Composer, Int) -> Unit)(
                text,
                onClick,
                composer,
                updateChangedFlags(primary or 0b1),
            )

            // FloatIcon and EntryRow swap those roles: primary passes through as-is, and secondary
            // is the mask that gets bit 0 set.
            1 -> FloatIcon(
                primary,
                updateChangedFlags(secondary or 0b1),
                composer,
                text,
                onClick
            )

            else -> (::EntryRow as (Int, String, () -> Unit, Composer, Int) -> Unit)(
                primary,
                text,
                onClick,
                composer,
                updateChangedFlags(secondary or 0b1),
            )
        }
    }
}
