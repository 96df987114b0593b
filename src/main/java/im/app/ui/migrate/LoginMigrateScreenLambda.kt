/*
 * Captures the screen's graph, back callback and original change flags, and when the Compose
 * runtime invokes it, calls LoginMigrateScreen again with them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.migrate

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.app.AppGraph

// Restart lambda that recomposes LoginMigrateScreen with the same arguments.
class LoginMigrateScreenLambda(
    private val graph: AppGraph,
    private val onBack: () -> Unit,
    private val flags: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        // Ignores the incoming changed value and sets the lowest bit of the stored flags before
        // passing them through updateChangedFlags.
        (::LoginMigrateScreen as (Any?, Any?, Composer, Int) -> Unit)(graph, onBack, composer, updateChangedFlags(flags or 1))
    }
}
