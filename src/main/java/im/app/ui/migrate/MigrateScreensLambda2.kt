/*
 * Invoked as composable content, this renders MigrateFlowScreen with the controller and close
 * callback. Both kind branches make the same call and pass 1 through updateChangedFlags as the
 * changed flags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.migrate

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import im.app.migrate.MigrateController

class MigrateScreensLambda2(
    private val controller: MigrateController,
    private val onClose: () -> Unit,
    flags: Int,
    private val kind: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                val flags2 = updateChangedFlags(1)
                (::MigrateFlowScreen as (Any?, Any?, Composer, Int) -> Unit)(controller, onClose, composer, flags2)
            }
            else -> {
                val flags3 = updateChangedFlags(1)
                (::MigrateFlowScreen as (Any?, Any?, Composer, Int) -> Unit)(controller, onClose, composer, flags3)
            }
        }
    }
}
