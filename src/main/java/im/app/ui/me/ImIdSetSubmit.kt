/*
 * Saves a normalized ID through MyProfile.setImId, which reports the next change time through the
 * callback and returns either an error text or null.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts

internal suspend fun submitImId(
    account: AccountSession,
    normalized: String,
    onBack: () -> Unit,
    nextChangeAt: MutableLongState,
    saving: MutableState<Boolean>,
) {
    val error = MyProfile.setImId(account, normalized, { nextChangeAt.longValue = it })
    // saving is cleared before the toast on both outcomes; only success navigates back.
    saving.value = false
    if (error == null) {
        Toasts.show("极客号已修改")
        onBack()
    } else {
        Toasts.show(error)
    }
}
