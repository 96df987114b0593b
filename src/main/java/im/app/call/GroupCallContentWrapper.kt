@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
/*
 * Restarts GroupCallContent with the session, manager, UI snapshot and actions held at
 * construction, letting Compose recompose it from only a Composer and flags.
 */
package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession

class GroupCallContentWrapper(
    private val session: AccountSession,
    private val manager: CallManager,
    private val ui: CallManager.Ui,
    private val actions: CallActions,
    unused: Int,
    /** Selects which composable this wrapper restarts. */
    private val classId: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        val changedFlags = updateChangedFlags(1)
        when (classId) {
            // Both branches make the same call, so classId does not change the result.
            0 -> (::GroupCallContent as (AccountSession, CallManager, CallManager.Ui, CallActions, Composer, Int) -> Unit)(session, manager, ui, actions, composer, changedFlags)
            else -> (::GroupCallContent as (AccountSession, CallManager, CallManager.Ui, CallActions, Composer, Int) -> Unit)(session, manager, ui, actions, composer, changedFlags)
        }
    }
}
