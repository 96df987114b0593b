/*
 * Handles a card button tap: asks the account whether the button's app is visible, then opens it
 * or explains by toast why not.
 */
package im.app.ui.favorite

import im.app.AccountSession
import im.app.AppAccess
import im.app.ui.components.Toasts
import im.core.presentation.CardButton
import im.core.presentation.InFlightKeys

/** 卡片按钮：先 checkVisible 判权，再打开应用。 */
private suspend fun openAppCard(
    account: AccountSession,
    button: CardButton,
    openApp: (Long, String) -> Unit,
    openingApps: InFlightKeys,
) {
    try {
        // Only Visible opens the app, at the button's path; Denied and Unknown just show a toast.
        when (account.apps.checkVisible(button.appId)) {
            is AppAccess.Visible -> openApp(button.appId, button.path)
            AppAccess.Denied -> Toasts.show("无权访问该应用")
            AppAccess.Unknown -> Toasts.show("网络不可用，请稍后再试")
        }
    } finally {
        // finally always ends the appId key in openingApps, even if checkVisible throws or is
        // cancelled, so the key never stays in flight.
        openingApps.end(button.appId)
    }
}
