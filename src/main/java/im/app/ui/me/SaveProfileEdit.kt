/*
 * Saves one profile edit, shows a toast for any message MyProfile.save returns, and removes key
 * from saving.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.data.network.ProfileEdit

internal suspend fun saveProfileEdit(
    account: AccountSession,
    edit: ProfileEdit,
    key: String,
    saving: MutableState<Set<String>>,
) {
    try {
        MyProfile.save(account, edit)?.let { Toasts.show(it) }
    } finally {
        // Runs in finally, so the key leaves saving even if save throws.
        saving.value -= key
    }
}
