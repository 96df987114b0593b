/*
 * Deletes a favorite, then leaves on success; on failure it clears deleting so the detail view
 * handles later list changes normally again.
 */
package im.app.ui.favorite

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.Favorite

internal suspend fun deleteAndLeave(
    account: AccountSession,
    favorite: Favorite,
    onBack: () -> Unit,
    deleting: MutableState<Boolean>,
) {
    if (deleteNow(account, favorite.favoriteId)) {
            onBack()
    } else {
        deleting.value = false
    }
}
