/*
 * This device's verify key for VerifyFlow: keys live in AndroidKeyStore through VerifyKeyStore.
 * Signing opens the key and asks the user through the biometric / device-credential prompt bound
 * to the signature; where the key instead wants a recent unlock (NeedAuth), the system's
 * confirm-credential screen is shown through refreshLock, and the key is opened again.
 */
package im.app.verify

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import im.core.presentation.Verify
import im.core.presentation.VerifySign
import java.security.Signature
import java.security.SignatureException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [refreshLock] 打开系统的解锁确认页并等它关掉（界面一侧提供，见 rememberVerifyFlow）。
 */
class AndroidVerifyDevice(
    val context: Context,
    val store: VerifyKeyStore,
    val refreshLock: suspend (Intent?) -> Unit,
) : Verify {
    override val keyguard: KeyguardManager
        get() = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    override suspend fun keyId(accountId: Long): String = withContext(Dispatchers.IO) { store.findKeyId(accountId) }

    override suspend fun sign(accountId: Long, payload: String, title: String, detail: String, enrolled: Boolean): VerifySign {
        val stored = withContext(Dispatchers.IO) { store.storedKey(accountId) } ?: return VerifySign.KeyGone
        return signWith(stored.alias, payload, title, detail, enrolled)
    }

    override suspend fun signWith(alias: String, payload: String, title: String, detail: String, enrolled: Boolean): VerifySign =
        when (val begin = store.beginSignWith(alias)) {
            is VerifyKeyStore.Begin.Ready -> promptRefused(title, begin.signature, detail) ?: finishPrompt(begin.signature, payload)
            VerifyKeyStore.Begin.Gone -> VerifySign.KeyGone
            VerifyKeyStore.Begin.NeedAuth -> {
                // The key wants a recent unlock: confirm the lock screen, then open it again.
                refreshVerify(keyguard.createConfirmDeviceCredentialIntent(title, detail))
                legacyOutcome(alias, payload)
            }
        }

    override suspend fun newKey(accountId: Long): Verify.NewKey = withContext(Dispatchers.IO) {
        val (alias, publicKey) = store.newKeyPair(accountId)
        NewKeyHolder(this@AndroidVerifyDevice, accountId, publicKey, alias)
    }

    override suspend fun commit(alias: String, keyId: String, accountId: Long) = store.commitKey(accountId, keyId, alias)

    override suspend fun discard(alias: String) = store.discardKey(alias)

    /** 用已授权的 [signature] 签 [payload]；签不出来（用户没通过、密钥失效）算失败。 */
    suspend fun finish(signature: Signature, payload: String): VerifySign = withContext(Dispatchers.IO) {
        try {
            signature.update(payload.toByteArray(Charsets.UTF_8))
            VerifySign.Ok(signature.sign())
        } catch (e: SignatureException) {
            VerifySign.Failed
        }
    }
}
