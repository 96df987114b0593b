/*
 * Supplies the 32-byte master key for local databases and keeps it in a private file, encrypted
 * with AES-GCM under an Android Keystore key. master caches the key after the first successful
 * load and is synchronized, so concurrent callers share a single load. load decrypts the file. If
 * the file is malformed or cannot be decrypted, load moves it to a .lost file, then creates and
 * stores a fresh random key.
 */
package im.app

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import im.core.model.ImLog

import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.security.SecureRandom

import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class LocalDbKeyStore(
    private val context: ImApplication,
) {
    /**
     * Holds the loaded key. It is set only inside master, and the cached array itself is returned
     * to every caller.
     */
    @Volatile
    private var master: ByteArray? = null

    /** master loads (or creates) the 256-bit local-db master key. */
    @Synchronized
    fun master(): ByteArray {
        master?.let { return it }
        val key = try {
            load()
        } catch (e: LocalDbKeyUnavailableException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "LocalDbKeys", "keystore temporarily unavailable", e)
            throw LocalDbKeyUnavailableException("本机数据暂时打不开，请稍后重试", e)
        }
        master = key
        return key
    }

    /** Reads the master key file (HEADER, 12-byte IV, GCM ciphertext with tag); an unusable file is
     *  moved aside to `.lost` and a new master key is created. */
    fun load(): ByteArray {
        // load(null) initializes the Android Keystore provider before any key lookup.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // noBackupFilesDir keeps the key file out of Android auto backup.
        val file = File(context.noBackupFilesDir, KEY_FILE)
        if (file.isFile) {
            val raw = file.readBytes()
            val hwKey = ks.getKey(KS_ALIAS, null) as? SecretKey
            val pt = if (hwKey != null) {
                try {
                    // The file must be exactly 4 + 12 + 32 + 16 = 64 bytes long and must start
                    // with HEADER.
                    if (raw.size != HEADER.size + 12 + KEY_BYTES + GCM_TAG_BYTES ||
                        !raw.copyOfRange(0, HEADER.size).contentEquals(HEADER)
                    ) {
                        null.also { ImLog.sink.log('E', "LocalDbKeys", "master key file is malformed", null) }
                    } else {
                        val cipher = Cipher.getInstance(TRANSFORMATION)
                        // The IV is read in place from the 12 bytes that follow the header.
                        cipher.init(Cipher.DECRYPT_MODE, hwKey, GCMParameterSpec(GCM_TAG_BITS, raw, HEADER.size, 12))
                        // Decrypts the remaining 48 bytes, which are the key plus its tag; GCM
                        // checks the tag before it returns the 32-byte key.
                        cipher.doFinal(raw, HEADER.size + 12, raw.size - HEADER.size - 12)
                            .takeIf { it.size == KEY_BYTES }
                            ?: null.also { ImLog.sink.log('E', "LocalDbKeys", "master key has wrong size", null) }
                    }
                } catch (e: KeyPermanentlyInvalidatedException) {
                    // These failures mean the file can never be decrypted with the current
                    // keystore key, so it is treated as lost.
                    ImLog.sink.log('E', "LocalDbKeys", "keystore key permanently invalidated", e); null
                } catch (e: AEADBadTagException) {
                    ImLog.sink.log('E', "LocalDbKeys", "master key does not decrypt (different keystore key)", e); null
                } catch (e: BadPaddingException) {
                    ImLog.sink.log('E', "LocalDbKeys", "master key does not decrypt", e); null
                }
                // Any other failure propagates; master() turns it into LocalDbKeyUnavailableException.
            } else {
                null.also {
                    ImLog.sink.log('E', "LocalDbKeys", "keystore key is gone, local dbs can no longer be opened", null)
                }
            }
            if (pt != null) return pt
            // An older .lost file is deleted first, so only the most recent unusable key file is
            // kept.
            val lost = File("${file.path}.lost")
            lost.delete()
            file.renameTo(lost)
        }
        // An existing keystore key is reused. Otherwise a 256-bit GCM key is generated that
        // requires random IVs and no user authentication.
        val newKey = ks.getKey(KS_ALIAS, null) as? SecretKey ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply {
                init(
                    KeyGenParameterSpec.Builder(
                        KS_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(false)
                        .build(),
                )
            }.generateKey()
        // The master key is made of random bytes and is not derived from the keystore key.
        val key = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, newKey)
        // With randomized encryption the keystore picks the IV, so it is read back from the cipher
        // after init.
        val iv = cipher.iv.takeIf { it.size == 12 }
            ?: error("unexpected GCM IV size ${cipher.iv.size}")
        // Uses the layout load expects: HEADER, then the IV, then the 32-byte encrypted key
        // followed by its 16-byte tag.
        val blob = HEADER + iv + cipher.doFinal(key)
        // Atomic persist (tmp + rename): the key file lands whole or not at all.
        file.parentFile?.mkdirs()
        val tmp = File("${file.path}.tmp")
        tmp.writeBytes(blob)
        // A failed rename surfaces as IOException, which master reports as
        // LocalDbKeyUnavailableException.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw IOException("cannot write master key file")
        }
        ImLog.sink.log('I', "LocalDbKeys", "new local db master key created", null)
        return key
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KS_ALIAS = "im_local_db_master_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_FILE = "im_db_master.key"
        /** Magic and version tag at the start of the master key file. */
        val HEADER = "IMK1".toByteArray(Charsets.US_ASCII)
        /**
         * 32 bytes makes the master key 256 bits. GCM_TAG_BYTES and GCM_TAG_BITS describe the same
         * 128-bit tag and must agree.
         */
        const val KEY_BYTES = 32
        const val GCM_TAG_BYTES = 16
        const val GCM_TAG_BITS = 128
    }
}
