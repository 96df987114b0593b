/*
 * Invoked as composable content, this forwards the same items, selection set and pick callback
 * either to PickChats when kind is 0 or to DayGrid for any other kind. The incoming changed value
 * is not forwarded.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.migrate

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import im.app.ui.assistant.DayGrid

class MigrateScreensLambda19(
    private val items: List<*>,
    private val selected: Set<String>,
    private val onPick: (String) -> Unit,
    flags: Int,
    private val kind: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                // Each branch passes its own fixed base to updateChangedFlags: 385 for PickChats
                // and 1 for DayGrid.
                val flags3 = updateChangedFlags(385)
                (::PickChats as (Any?, Any?, Any?, Composer, Int) -> Unit)(items, selected, onPick, composer, flags3)
            }
            else -> {
                val flags2 = updateChangedFlags(1)
                (::DayGrid as (Any?, Any?, Any?, Composer, Int) -> Unit)(items, selected, onPick, composer, flags2)
            }
        }
    }
}
