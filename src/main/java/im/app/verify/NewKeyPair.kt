/*
 * Creates a new AndroidKeyStore EC P-256 signing key for one account and returns its alias with
 * the encoded public key. Older uncommitted keys of the account are purged first, while the stored
 * key survives until commitKey replaces it.
 */
package im.app.verify

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec
import java.util.Collections

internal suspend fun VerifyKeyStore.newKeyPair(accountId: Long): Pair<String, ByteArray> =
    synchronized(this) {
      // Read before purging so the committed key is excluded.
      val current = stored(accountId)?.alias
      val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      // Drop every key of this account except the one currently stored.
      Collections.list(keyStore.aliases())
          .filter { it.startsWith(aliasPrefix(accountId)) && it != current }
          .forEach { VerifyKeyStore.delete(keyStore, it) }
      // The timestamp suffix keeps each new alias apart from earlier ones under the account
      // prefix.
      val alias = aliasPrefix(accountId) + System.currentTimeMillis()
      val spec =
          KeyGenParameterSpec.Builder(
                  alias,
                  KeyProperties.PURPOSE_SIGN,
              )
              .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
              .setDigests(KeyProperties.DIGEST_SHA256)
              .setUserAuthenticationRequired(true)
              .setInvalidatedByBiometricEnrollment(false)
              .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                  // Timeout 0 makes every signature require a fresh strong-biometric or
                  // device-credential authentication.
                  setUserAuthenticationParameters(
                      0,
                      KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
                  )
                } else {
                  // Older APIs instead allow use for ten seconds after the user authenticates.
                  @Suppress("DEPRECATION") setUserAuthenticationValidityDurationSeconds(10)
                }
              }
              .build()
      val generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
      generator.initialize(spec)
      // The X.509-encoded public key goes back to the caller.
      alias to generator.generateKeyPair().public.encoded
    }
