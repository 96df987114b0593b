/*
 * Shows loading first, then suspends until the account request finishes and stores its outcome in
 * the same state.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.SessionTask

internal suspend fun loadAssistantUsage(
    state: MutableState<Load>,
    account: AccountSession,
    onOff: () -> Unit,
) {
    state.value = Load.Loading
    state.value = load(SessionTask(account, 19), onOff)
}
