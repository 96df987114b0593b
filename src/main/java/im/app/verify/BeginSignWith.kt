/*
 * Same direct delegation to begin; the Begin result passes through unchanged.
 */
package im.app.verify

internal suspend fun VerifyKeyStore.beginSignWith(alias: String): VerifyKeyStore.Begin = VerifyKeyStore.begin(alias)
