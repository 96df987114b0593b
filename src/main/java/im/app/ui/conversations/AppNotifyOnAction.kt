/*
 * One suspending visibility check picks between opening the app and showing a toast, and the
 * in-flight key for the app id is released on every path.
 */
package im.app.ui.conversations

import im.app.AccountSession
import im.app.AppAccess
import im.app.ui.components.Toasts
import im.core.presentation.CardButton
import im.core.presentation.InFlightKeys

/** 卡片按钮点击:先调 checkVisible 复核可见性,允许才跳转;denied/unknown 给 toast。 */
internal suspend fun onAction(
    account: AccountSession,
    button: CardButton,
    openApp: (Long, String) -> Unit,
    opening: InFlightKeys,
) {
    try {
        when (val check = account.apps.checkVisible(button.appId)) {
            is AppAccess.Visible -> openApp(button.appId, button.path)
            AppAccess.Denied -> Toasts.show("无权访问该应用")
            AppAccess.Unknown -> Toasts.show("网络不可用，请稍后再试")
        }
    } finally {
        // Runs after a throw or a cancellation too, so the key never stays held.
        opening.end(button.appId)
    }
}
