/*
 * Passes the signature and payload unchanged to finish, returning its VerifySign outcome.
 */
package im.app.verify

import im.core.presentation.VerifySign
import im.core.sync.OrgRepository

import java.security.Signature

internal suspend fun OrgRepository.finishPrompt(signature: Signature, payload: String): VerifySign =
    finish(signature, payload)
