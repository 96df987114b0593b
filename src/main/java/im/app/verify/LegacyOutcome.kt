/*
 * Begins signing with the alias via the repository's api as VerifyKeyStore; Ready finishes the
 * payload, Gone yields KeyGone, NeedAuth yields Failed.
 */
package im.app.verify

import im.core.presentation.VerifySign

internal suspend fun AndroidVerifyDevice.legacyOutcome(alias: String, payload: String): VerifySign =
    when (val result = store.beginLegacy(alias)) {
      is VerifyKeyStore.Begin.Ready -> finish(result.signature, payload)
      VerifyKeyStore.Begin.Gone -> VerifySign.KeyGone
      VerifyKeyStore.Begin.NeedAuth -> VerifySign.Failed
    }
