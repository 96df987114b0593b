/*
 * Returns stored(accountId) as is, including a null result.
 */
package im.app.verify

internal suspend fun VerifyKeyStore.storedKey(accountId: Long): VerifyKeyStore.Stored? = stored(accountId)
