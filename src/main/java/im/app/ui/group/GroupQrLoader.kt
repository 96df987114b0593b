/*
 * Sets state to Loading, then replaces it with whatever fetch returns for the group QR request.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState

import im.app.AccountSession

/** 拉取群二维码，先置为 loading。 */
internal suspend fun loadGroupQr(
    groupId: Long,
    state: MutableState<Fetch<*>>,
    account: AccountSession,
) {
    state.value = Fetch.Loading
    state.value = fetch { requestGroupQr(account, groupId) }
}
