/*
 * Saves find-by-ImId and stores the returned value; any exception propagates and leaves state
 * unchanged.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AccountSession

internal suspend fun saveImIdSetting(
    account: AccountSession,
    enabled: Boolean,
    state: MutableState<Boolean>,
) {
    val dto = account.userApi.updateSettings(findByImId = enabled)
    state.value = dto.findByImId
}
