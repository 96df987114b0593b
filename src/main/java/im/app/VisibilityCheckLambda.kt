/*
 * Wraps the account's visibility answer as a suspend Boolean check, treating an unknown answer as
 * a dead end for the calling coroutine.
 */
package im.app

import androidx.navigation.NavHostController
import im.app.ui.components.Toasts
import kotlinx.coroutines.awaitCancellation

// Asks the account whether the app with the given id is visible to it.
internal fun visibilityCheck(account: AccountSession, nav: NavHostController): suspend (Long) -> Boolean =
    { id ->
        when (account.apps.checkVisible(id)) {
            is AppAccess.Visible -> true
            // Visible matches by type, so any data it carries is ignored.
            AppAccess.Denied -> false
            // Unknown: report the network as unavailable, leave the screen and never resume.
            AppAccess.Unknown -> {
                Toasts.show("网络不可用，请稍后再试")
                nav.popBackStack()
                // This only returns by throwing CancellationException on cancellation, so callers
                // never get a Boolean in this case.
                awaitCancellation()
            }
        }
    }
