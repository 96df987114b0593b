/*
 * Suspending wrappers that sign out the current account or every account through app.graph.
 */
package im.app.ui.me

import im.app.ImApplication

suspend fun logoutCurrent(app: ImApplication) {
    app.graph.logout()
}

suspend fun logoutAllAccounts(app: ImApplication) {
    app.graph.logoutAll()
}
