/*
 * Returns the account's stored key id, or empty when unrecorded or Gone.
 */
package im.app.verify

internal suspend fun VerifyKeyStore.findKeyId(accountId: Long): String {
  val stored = stored(accountId) ?: return ""
  if (VerifyKeyStore.begin(stored.alias) is VerifyKeyStore.Begin.Gone) return ""
  return stored.keyId
}
