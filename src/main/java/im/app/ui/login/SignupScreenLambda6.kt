/*
 * Restart callback that re-invokes SignupStep with the captured arguments and the given composer
 * when recomposition needs it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.login

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer

import im.app.AppGraph

/** 重组时以相同参数重新调用 SignupStep。 */
internal class SignupScreenLambda6(
    private val graph: AppGraph,
    private val ticket: String,
    private val onBack: () -> Unit,
    private val onExit: (String?) -> Unit,
    private val changed: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        // The saved changed flags are combined with bit 0 before being passed on.
        (::SignupStep as (AppGraph, String, () -> Unit, (String?) -> Unit, Composer, Int) -> Unit)(graph, ticket, onBack, onExit, composer, updateChangedFlags(changed or 1))
    }
}
