/*
 * Suspends until account.orgAdmin.ensure() completes; any exception it throws reaches the caller.
 */
package im.app.ui.profile

import im.app.AccountSession

public class ProfileScreenEnsureAdmin(public val account: AccountSession) {
    suspend fun run() {
        account.orgAdmin.ensure()
    }
}
