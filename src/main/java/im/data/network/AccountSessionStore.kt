/*
 * Caches the stored account in memory, saves each change through persistence, then publishes it as
 * a StateFlow; the synchronized mutators keep the transform, write and publish steps from
 * interleaving.
 */
package im.data.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountSessionStore(private val persistence: AccountPersistence) {
    /**
     * Read from persistence once at construction; after that, only this cache is consulted.
     */
    @Volatile var cached: StoredAccount? = persistence.read()
        private set
    private val _state = MutableStateFlow(cached)

    val state: StateFlow<StoredAccount?> = _state.asStateFlow()

    fun load(): StoredSession? = cached?.let { account ->
        account.identity(account.currentUserId)?.session
    }

    @Synchronized
    fun update(transform: (StoredAccount?) -> StoredAccount?) {
        val old = cached
        val new = transform(old)
        // An equal result writes and emits nothing, so observers never see a duplicate value.
        if (new == old) return
        cached = new
        persistence.write(new)
        _state.value = new
    }

    /**
     * 持久化优先的变更：总是通过 writeDurably 写入，不跳过未变化的值。
     */
    @Synchronized
    fun updateDurably(transform: (StoredAccount?) -> StoredAccount?) {
        val new = transform(cached)
        cached = new
        persistence.writeDurably(new)
        _state.value = new
    }
}
