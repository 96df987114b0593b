/*
 * Performs the actual PC sign-out, handing the verification token to the account's logout for that
 * session.
 */
package im.app.ui.pclogin

import im.app.AccountSession
import im.core.model.LoginSession

/**
 * Called from inside [im.core.presentation.VerifyFlow]'s op lambda with the
 * value it hands over.
 */
internal suspend fun logoutPc(
    account: AccountSession,
    target: LoginSession,
    token: String?,
) {
    account.pcLogin.logout(target.sessionId, token)
}
