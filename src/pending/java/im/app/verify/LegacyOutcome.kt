/*
 * Begins signing with the alias via the repository's api as VerifyKeyStore; Ready finishes the
 * payload, Gone yields KeyGone, NeedAuth yields Failed.
 */
package im.app.verify

import im.core.presentation.VerifySign
import im.core.sync.OrgRepository

internal suspend fun OrgRepository.legacyOutcome(alias: String, payload: String): VerifySign =
    when (val result = (api as VerifyKeyStore).begin(alias)) {
      is VerifyKeyStore.Begin.Ready -> finish(result.signature, payload)
      VerifyKeyStore.Begin.Gone -> VerifySign.KeyGone
      VerifyKeyStore.Begin.NeedAuth -> VerifySign.Failed
    }
