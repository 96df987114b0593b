/*
 * Device-key operations behind the verify flow: look up an account's key id, sign with the
 * account's key or a named alias, and create keys. A key from newKey stays unregistered until
 * commit records it for the account, and discard drops it after a failed registration.
 */
package im.core.presentation

import android.app.KeyguardManager

/** 本机验证密钥：[VerifyFlow] 用它查密钥、签名、生成与登记新密钥。 */
interface Verify {
    /** 用来判断设备是否设了锁屏。 */
    val keyguard: KeyguardManager

    /** 本机为该账号登记的密钥 id；没有或已失效时为空串。 */
    suspend fun keyId(accountId: Long): String

    /** 用账号的密钥签 [payload]，按需弹出验证；[enrolled] 为真时刚登记过。 */
    suspend fun sign(accountId: Long, payload: String, title: String, detail: String, enrolled: Boolean): VerifySign

    /** 用指定 alias 的密钥签名。 */
    suspend fun signWith(alias: String, payload: String, title: String, detail: String, enrolled: Boolean): VerifySign

    /** 生成一把还没登记的新密钥。 */
    suspend fun newKey(accountId: Long): NewKey

    /** 服务端接受后把新密钥记为该账号的密钥。 */
    suspend fun commit(alias: String, keyId: String, accountId: Long)

    /** 丢掉没登记成功的密钥。 */
    suspend fun discard(alias: String)

    /**
     * A freshly generated key. Its alias is what signWith, commit and discard take, and publicKey
     * holds the raw public key bytes.
     */
    interface NewKey {
        val repository: Verify
        val accountId: Long
        val publicKey: ByteArray
        val alias: String
    }
}
