/*
 * Hands a Ready begin result's signature and the payload to finish.
 */
package im.app.verify

import im.core.presentation.VerifySign

internal suspend fun AndroidVerifyDevice.finishLegacy(ready: VerifyKeyStore.Begin.Ready, payload: String): VerifySign =
    finish(ready.signature, payload)
