package im.core.sync.migrate

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Opens frames sealed by [MigrateChannel]: AES-GCM under the 4-byte direction + 8-byte counter nonce. */
internal object MigrateCipher {
    fun open(dir: Int, seq: Long, key: ByteArray, sealed: ByteArray): ByteArray {
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        val nonce = ByteBuffer.allocate(12).putInt(dir).putLong(seq).array()
        aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return aes.doFinal(sealed)
    }
}
