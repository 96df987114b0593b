/*
 * Reads the per-device registration of a verify key and opens a signing session on its private
 * key. stored parses the two-line file for one device and rejects aliases that lack that device's
 * prefix. begin loads an alias from AndroidKeyStore and reports Ready, NeedAuth or Gone so callers
 * can tell the outcomes apart, and delete removes a key entry, only logging failures.
 */
package im.app.verify

import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.UserNotAuthenticatedException
import android.content.Context
import im.core.model.ImLog
import java.io.File
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.UnrecoverableKeyException

/**
 * 设备验证密钥的登记。私钥保存在 AndroidKeyStore 中，alias 以
 * `im_verify_<serverHash>_<deviceId>_` 为前缀，per-(服务器, 设备)；
 * 对应的 `{keyId, alias}` 记在 `no_backup_files_dir` 下的本地文件里。
 */
class VerifyKeyStore(
    val context: Context,
    serverHash: String,
) {
    /**
     * Pairs a key id with the keystore alias it was registered under; built only by stored, after
     * both lines pass its checks.
     */
    data class Stored(val keyId: String, val alias: String)

    /**
     * `im_verify_<serverHash>_`：登记文件名与密钥 alias 共用的前缀。
     */
    val prefix = "im_verify_${serverHash}_"

    /**
     * The trailing underscore keeps device ids apart: with prefix im_verify_h_, device 1 gives
     * im_verify_h_1_, which an alias for device 12 (im_verify_h_12_…) does not start with.
     */
    fun aliasPrefix(deviceId: Long) = "$prefix${deviceId}_"

    /**
     * Synchronized on the instance, so concurrent calls on one VerifyKeyStore read the file one at
     * a time.
     */
    @Synchronized fun stored(deviceId: Long): Stored? {
        // The file name is the prefix plus the bare device id, with no trailing underscore; a
        // missing path or a directory gives null.
        val file = File(context.noBackupFilesDir, "$prefix$deviceId").takeIf { it.isFile } ?: return null
        val lines = file.readLines()
        // Lines after the second are ignored.
        if (lines.size < 2) return null
        val keyId = lines[0]
        val alias = lines[1]
        // 第一行 keyId，第二行 alias；keyId 为空或 alias 不属于该设备的前缀时视为无效登记。
        if (keyId.isEmpty() || !alias.startsWith(aliasPrefix(deviceId))) return null
        return Stored(keyId, alias)
    }

    companion object {
        /**
         * 取出 [alias] 对应的私钥并初始化 SHA256withECDSA 签名。密钥不存在、不可恢复或已失效时
         * 返回 [Begin.Gone]；需要用户先认证时返回 [Begin.NeedAuth]。
         */
        @JvmStatic
        fun begin(alias: String): Begin {
            return try {
                // The AndroidKeyStore provider takes no input stream, but load(null) must still
                // run before getKey.
                val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                // A missing entry, or one that is not a PrivateKey, returns Gone directly from
                // inside the try.
                val entry = ks.getKey(alias, null) as? PrivateKey
                    ?: return Begin.Gone
                // initSign is where user-authentication and invalidation problems surface as the
                // exceptions caught below.
                val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(entry) }
                Begin.Ready(sig)
            } catch (e: UserNotAuthenticatedException) {
                Begin.NeedAuth // 用户尚未认证 → UI 去认证
            } catch (e: KeyPermanentlyInvalidatedException) {
                ImLog.w("VerifyKeys", "verify key permanently invalidated")
                Begin.Gone
            } catch (e: InvalidKeyException) {
                ImLog.w("VerifyKeys", "verify key invalid", e)
                Begin.Gone
            } catch (e: UnrecoverableKeyException) {
                ImLog.w("VerifyKeys", "verify key unrecoverable", e)
                Begin.Gone
            }
        }

        @JvmStatic
        fun delete(ks: KeyStore, alias: String) {
            // Failures are logged and swallowed, so a caller cannot tell whether the entry was
            // removed.
            try {
                ks.deleteEntry(alias)
            } catch (e: Exception) {
                ImLog.w("VerifyKeys", "delete verify key failed", e)
            }
        }
    }

    /**
     * Result of begin; Ready carries a Signature already initialized for signing with the key.
     */
    sealed interface Begin {
        data class Ready(val signature: Signature) : Begin
        data object NeedAuth : Begin
        data object Gone : Begin
    }
}
