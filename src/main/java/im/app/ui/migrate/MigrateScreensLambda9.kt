/*
 * Invoked as composable content, this renders ConfirmPage with the confirm state, the pick
 * callback and the confirm callback. Both kind branches make the same call and pass 1 through
 * updateChangedFlags as the changed flags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.migrate

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import im.app.migrate.MigrateController

class MigrateScreensLambda9(
    private val confirm: MigrateController.State.Confirm,
    private val onPick: (String?) -> Unit,
    private val onConfirm: () -> Unit,
    flags: Int,
    private val kind: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                val flags2 = updateChangedFlags(1)
                (::ConfirmPage as (Any?, Any?, Any?, Composer, Int) -> Unit)(confirm, onPick, onConfirm, composer, flags2)
            }
            else -> {
                val flags3 = updateChangedFlags(1)
                (::ConfirmPage as (Any?, Any?, Any?, Composer, Int) -> Unit)(confirm, onPick, onConfirm, composer, flags3)
            }
        }
    }
}
