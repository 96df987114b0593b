/*
 * Holds the arguments of one ChoiceRow call, so invoking it with a Composer runs ChoiceRow again
 * with the same values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.me

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/* synthetic lambda for ( ChoiceRow ) */
public class ChoiceRowRestart(
    private val text: String,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val checked: Boolean,
    private val onClick: () -> Unit,
    private val flags: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * The incoming changed value is ignored: the stored flags get bit 0x1 set and pass through
     * updateChangedFlags before reaching ChoiceRow.
     */
    public override fun invoke(composer: Composer?, changed: Int): Unit =
        (::ChoiceRow as (Any?, Any?, Any?, Any?, Any?, Composer?, Int) -> Unit)(text, selected, enabled, checked, onClick, composer, updateChangedFlags(flags or 0x1))
}
