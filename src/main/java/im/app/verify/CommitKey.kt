/*
 * Persists the account's key id and alias, then deletes the superseded keystore key, under the
 * same lock as key generation.
 */
package im.app.verify

import java.io.File
import java.io.IOException
import java.security.KeyStore

internal suspend fun VerifyKeyStore.commitKey(accountId: Long, keyId: String, alias: String) {
  synchronized(this) {
    val previousAlias = stored(accountId)?.alias
    val file = File(context.noBackupFilesDir, prefix + accountId)
    val temporary = File(file.path + ".tmp")
    temporary.writeText("$keyId\n$alias\n")
    // Rename replaces the record in one step; the old key is deleted only after it succeeds.
    if (!temporary.renameTo(file)) {
      temporary.delete()
      throw IOException("cannot write verify key file")
    }
    if (previousAlias != null && previousAlias != alias) {
      val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      VerifyKeyStore.delete(keyStore, previousAlias)
    }
  }
}
