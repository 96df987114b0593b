/*
 * Deletes one alias from AndroidKeyStore, serialized with key generation and commit.
 */
package im.app.verify

import java.security.KeyStore

internal suspend fun VerifyKeyStore.discardKey(alias: String) {
  synchronized(this) {
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    VerifyKeyStore.delete(keyStore, alias)
  }
}
