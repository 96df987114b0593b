/*
 * Sends the inverse of the state's current value, so a muted value of true calls setMuted(false).
 */
package im.app.ui.announce

import androidx.compose.runtime.MutableState
import im.app.AccountSession

internal suspend fun setMutedFromState(account: AccountSession, muted: MutableState<Boolean>) =
    account.announcements.setMuted(!muted.value)
