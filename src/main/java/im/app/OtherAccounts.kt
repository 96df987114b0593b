package im.app

import android.content.SharedPreferences
import im.core.model.ImLog
import im.core.network.DeviceInfo
import im.data.network.AccountSessionStore
import im.data.network.AppApi
import im.data.network.AuthApi
import im.data.network.ImHttp
import im.data.network.MemoryAccountPersistence
import im.data.network.SavedAccounts
import im.data.network.ServerConfig
import im.data.network.StoredAccount
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * The accounts saved on this device besides the current one (the "other accounts" pool, kept in
 * the "im" preferences under saved_accounts). Requests for a saved account run through a throwaway
 * client holding only that account's tokens, so the current login is never touched.
 */
internal class OtherAccounts(
    private val prefs: SharedPreferences,
    val okHttp: OkHttpClient,
    val server: ServerConfig,
    val device: DeviceInfo,
    private val authHeader: () -> String?,
) {
    private val json = Json { ignoreUnknownKeys = true }

    private val _accounts = MutableStateFlow(read())
    val accounts: StateFlow<SavedAccounts> = _accounts.asStateFlow()

    private fun read(): SavedAccounts =
        prefs.getString("saved_accounts", null)
            ?.let { runCatching { json.decodeFromString(SavedAccounts.serializer(), it) }.getOrNull() }
            ?: SavedAccounts()

    fun current(): SavedAccounts = _accounts.value

    /** Unread totals of the saved accounts, by accountId, as last read by [refreshUnread]. */
    val unread = MutableStateFlow<Map<Long, Long>>(emptyMap())

    /** Reads each saved account's unread total through its own tokens. */
    suspend fun refreshUnread() {
        val counts = HashMap<Long, Long>()
        for (saved in current().items) {
            val stored = saved.stored ?: continue
            val store = AccountSessionStore(MemoryAccountPersistence(stored))
            counts[saved.accountId] = AuthApi(ImHttp(okHttp, server, device, store), store, device)
                .accountIdentities().items.sumOf { it.unread }
        }
        unread.value = counts
    }

    /** Changes the pool and saves it at once (commit), so a switch never loses an account. */
    @Synchronized
    fun update(transform: (SavedAccounts) -> SavedAccounts) {
        val old = _accounts.value
        val new = transform(old)
        if (new == old) return
        prefs.edit().putString("saved_accounts", json.encodeToString(SavedAccounts.serializer(), new)).commit()
        _accounts.value = new
    }

    /** The bundle of a saved account about to become current, marked as used [now]; null when it has none. */
    fun prepare(accountId: Long, now: Long): StoredAccount? {
        val stored = current()[accountId]?.stored ?: return null
        update { it.park(now, stored) }
        return stored
    }

    /** Forgets a saved account and signs its tokens out on the server. */
    suspend fun remove(accountId: Long) {
        val stored = current()[accountId]?.stored
        update { it.without(accountId) }
        if (stored != null) {
            try {
                val store = AccountSessionStore(MemoryAccountPersistence(stored))
                AuthApi(ImHttp(okHttp, server, device, store), store, device).logout()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.w("OtherAccounts", "revoke saved account $accountId failed: ${e.message}")
            }
        }
    }

    /**
     * Registers the push token for every saved account through its own tokens; tokens refreshed
     * on the way are kept in the pool.
     */
    suspend fun registerPush(vendor: String, token: String, ids: List<Long>) {
        for (saved in current().items) {
            val stored = saved.stored ?: continue
            val store = AccountSessionStore(MemoryAccountPersistence(stored))
            try {
                AppApi(ImHttp(okHttp, server, device, store), 24).registerPushToken(vendor, token, ids)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.w("OtherAccounts", "register push for ${saved.accountId} failed: ${e.message}")
            }
            val refreshed = store.cached
            if (refreshed != stored) update { it.withStored(saved.accountId, refreshed) }
        }
    }

    /** Takes the push token off every saved account, through its own tokens. */
    suspend fun unregisterPush() {
        for (saved in current().items) {
            val stored = saved.stored ?: continue
            val store = AccountSessionStore(MemoryAccountPersistence(stored))
            try {
                ImHttp(okHttp, server, device, store).delete("/devices/push-token")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.w("OtherAccounts", "unregister push for ${saved.accountId} failed: ${e.message}")
            }
        }
    }
}
