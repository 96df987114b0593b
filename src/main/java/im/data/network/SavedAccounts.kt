/*
 * Holds the persisted account pool as an immutable list, and each change returns a new pool. park
 * upserts an entry, withStored and without edit or drop one by accountId, and lookups choose by id
 * or by the latest usedAt among entries holding a bundle.
 */
package im.data.network

import kotlinx.serialization.Serializable

/** The persisted account pool: one entry per [SavedAccount.accountId]. */
@Serializable
internal data class SavedAccounts(val items: List<SavedAccount> = emptyList()) {
    /**
     * The first match wins, which is the only one when entries came through park.
     */
    operator fun get(accountId: Long): SavedAccount? = items.firstOrNull { it.accountId == accountId }

    /**
     * The most recently used account that still holds a bundle, or `null` when none has one.
     */
    fun mostRecentUsable(): SavedAccount? = items.sortedByDescending { it.usedAt }.firstOrNull { it.stored != null }

    /**
     * Upserts [current] as used at [usedAt], refreshing its identity fields and its bundle, and
     * dropping any previous entry for the same accountId. An account without a positive accountId
     * leaves the pool untouched.
     */
    fun park(usedAt: Long, current: StoredAccount): SavedAccounts {
        val accountId = current.accountId
        if (accountId <= 0L) return this
        // Falls back to the first identity when currentUserId matches none, and with no identities
        // at all the name and avatar stay empty.
        val identity = current.identity(current.currentUserId) ?: current.identities.firstOrNull()
        val entry = SavedAccount(
            accountId = accountId,
            phone = current.phone,
            name = identity?.name ?: "",
            avatar = identity?.avatar ?: "",
            usedAt = usedAt,
            stored = current,
        )
        // Removing the old entry before appending keeps one entry per id and places the refreshed
        // one last.
        return SavedAccounts(items.filterNot { it.accountId == accountId } + entry)
    }

    fun without(accountId: Long): SavedAccounts = SavedAccounts(items.filterNot { it.accountId == accountId })

    /** Returns the pool with [accountId]'s bundle replaced by [account]. */
    fun withStored(accountId: Long, account: StoredAccount?): SavedAccounts =
        SavedAccounts(items.map { if (it.accountId == accountId) it.copy(stored = account) else it })

    /** IDs of pool entries that hold a bundle. */
    fun usableIds(): List<Long> = items.filter { it.stored != null }.map { it.accountId }
}
