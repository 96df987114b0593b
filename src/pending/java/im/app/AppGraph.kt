/*
 * Holds the app-wide login state as a StateFlow and reacts to session-invalid events. Each event
 * maps its code to an identity loss, then refreshes identity, drops identity or ends the session,
 * depending on whether the event's user is the logged-in account. At startup it deletes a leftover
 * "platform" preferences file. It can also prune verification key files and AndroidKeyStore
 * entries whose owner id belongs to no account on the device.
 */
package im.app

import android.content.Context
import im.app.verify.VerifyKeyStore
import im.core.model.ImLog
import im.core.presentation.IdentityLoss
import im.data.network.SessionInvalid
import java.io.File
import java.security.KeyStore
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class AppGraph(
    private val context: Context,
    private val appScope: CoroutineScope,
    sessionInvalid: Flow<SessionInvalid>,
) {
    /** 登录态：未登录 / 切换中 / 已登入某账号。 */
    internal sealed interface AuthState {
        data object LoggedOut : AuthState
        data object Switching : AuthState
        data class LoggedIn(val account: AccountSession) : AuthState
    }

    class AccountSwitchException(message: String) : Exception(message)

    class SwitchBlockedException(message: String) : Exception(message)

    private val _auth = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    val auth: StateFlow<AuthState> = _auth.asStateFlow()

    private val verifyKeys by lazy { VerifyKeyStore(context) }

    init {
        appScope.launch {
            // Each event is handled in its own launch, so a slow handler does not hold up
            // collection of the next event.
            sessionInvalid.collect { inv ->
                appScope.launch {
                    // 2003：已离开；2010：租户已停用；其余错误码按结束会话处理
                    val loss = when (inv.code) {
                        2003 -> IdentityLoss.LEFT
                        2010 -> IdentityLoss.TENANT_DISABLED
                        else -> null
                    }
                    // Events that arrive while logged out or switching are ignored.
                    val account = (auth.value as? AuthState.LoggedIn)?.account ?: return@launch
                    when {
                        // A different user id leads to a refresh instead of acting on the current
                        // account, even for codes 2003 or 2010.
                        account.userId != inv.userId -> requestIdentityRefresh()
                        loss != null -> loseIdentity(account, loss)
                        else -> endSession(noticeFor(inv.code, inv.error), account)
                    }
                }
            }
        }
        appScope.launch {
            if (File(context.applicationInfo.dataDir, "shared_prefs/platform.xml").exists()) {
                context.deleteSharedPreferences("platform")
            }
        }
    }

    /** 删除不属于本机任何账号的验证密钥文件与 AndroidKeyStore 条目。 */
    fun dropGoneVerifyKeys() {
        appScope.launch {
            val store = verifyKeys
            // Locking on the store keeps concurrent prune runs from interleaving.
            synchronized(store) {
                try {
                    val ids = deviceAccountIds().toSet()
                    // 名称形如 <prefix><userId>[_...][.ext]
                    fun ownerOf(name: String): Long? {
                        // For example, "<prefix>42_a.key" and "<prefix>42.key" both give 42. A
                        // non-numeric id gives null, which is never in ids, so that entry is
                        // deleted.
                        val rest = name.removePrefix(store.prefix).substringBefore('_')
                        return rest.substringBefore('.').toLongOrNull()
                    }

                    // A null listing, such as for an unreadable directory, counts as no files.
                    val files = store.context.noBackupFilesDir.listFiles() ?: emptyArray()
                    files
                        .filter { it.name.startsWith(store.prefix) && ownerOf(it.name) !in ids }
                        .forEach { it.delete() }

                    val keyStore = KeyStore.getInstance("AndroidKeyStore")
                    keyStore.load(null)
                    Collections.list(keyStore.aliases())
                        .filter { it.startsWith(store.prefix) && ownerOf(it) !in ids }
                        .forEach { VerifyKeyStore.delete(keyStore, it) }
                } catch (e: Exception) {
                    ImLog.sink.log('W', "VerifyKeys", "drop verify keys failed", e)
                }
            }
        }
    }
}
