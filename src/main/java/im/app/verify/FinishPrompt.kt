/*
 * Passes the signature and payload unchanged to finish, returning its VerifySign outcome.
 */
package im.app.verify

import im.core.presentation.VerifySign

import java.security.Signature

internal suspend fun AndroidVerifyDevice.finishPrompt(signature: Signature, payload: String): VerifySign =
    finish(signature, payload)
