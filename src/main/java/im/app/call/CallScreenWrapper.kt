@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
/*
 * Restarts CallScreen with the session, UI state flow and action captured at construction, so
 * Compose can call it again with only a Composer and flags.
 */
package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession
import kotlinx.coroutines.flow.StateFlow

class CallScreenWrapper(
    private val session: AccountSession,
    private val uiState: StateFlow<Long>,
    private val action: () -> Unit,
    unused: Int,
    /** Selects which composable this wrapper restarts. */
    private val classId: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Flags come from the constant 1, not from the incoming changed value.
        val changedFlags = updateChangedFlags(1)
        when (classId) {
            0 -> (::CallScreen as (AccountSession, StateFlow<Long>, () -> Unit, Composer, Int) -> Unit)(session, uiState, action, composer, changedFlags)
            else -> (::CallScreen as (AccountSession, StateFlow<Long>, () -> Unit, Composer, Int) -> Unit)(session, uiState, action, composer, changedFlags)
        }
    }
}
