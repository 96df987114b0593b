/*
 * Forwards to the session's orgAdmin.ensure(), suspending as long as it does.
 */
package im.app.ui.orgadmin

import im.app.AccountSession

internal suspend fun ensureOrgAdmin(account: AccountSession) {
    account.orgAdmin.ensure()
}
