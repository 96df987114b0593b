/*
 * Delegates directly to begin for the alias, adding no extra handling.
 */
package im.app.verify

internal suspend fun VerifyKeyStore.beginLegacy(alias: String): VerifyKeyStore.Begin = VerifyKeyStore.begin(alias)
