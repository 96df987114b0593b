/*
 * Runs a page block action by opening an app at a path when the local database knows that app.
 */
package im.app.ui.pageblock

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.presentation.PageAction

suspend fun handlePageAction(account: AccountSession, action: PageAction, nav: PageBlockNav) {
    // The cast throws ClassCastException for any action other than OpenApp.
    action as PageAction.OpenApp
    // 本地库中查得到该应用才打开，否则提示无权访问。
    if (account.db.apps.get(action.appId) != null) {
        nav.openApp(action.appId, action.path)
    } else {
        Toasts.show("无权访问该应用")
    }
}
