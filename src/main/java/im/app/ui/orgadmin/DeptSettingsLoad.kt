/*
 * Lets callers await orgAdmin.ensure() directly on an AccountSession.
 */
package im.app.ui.orgadmin

import im.app.AccountSession

internal suspend fun AccountSession.ensureOrgAdmin() {
  orgAdmin.ensure()
}
