/*
 * Suspend block run when a card button opens an app. It asks the session whether the button's app
 * is visible to the user and then either opens the app at the button's path or shows a toast.
 */
package im.app.ui.chat

import im.app.AccountSession
import im.app.AppAccess
import im.app.ui.components.Toasts
import im.core.presentation.CardButton
import im.core.presentation.InFlightKeys
import kotlinx.coroutines.CoroutineScope

class ChatRecordScreenKtRecordList212111812(
    val account: AccountSession,
    val b: CardButton,
    val openApp: (Long, String) -> Unit,
    val openingApps: InFlightKeys,
) : suspend (CoroutineScope) -> Unit {

    // Opens the app if it is visible to the user; the key is released in every case.
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            when (val access = account.apps.checkVisible(b.appId)) {
                is AppAccess.Visible -> openApp(b.appId, b.path)
                // Denied and Unknown each show their own toast message, and neither opens the app.
                AppAccess.Denied -> Toasts.show("无权访问该应用")
                AppAccess.Unknown -> Toasts.show("网络不可用，请稍后再试")
            }
        } finally {
            // Because this sits in finally, a throw or a cancellation during checkVisible or
            // openApp still clears this app id from openingApps.
            openingApps.end(b.appId)
        }
    }
}
