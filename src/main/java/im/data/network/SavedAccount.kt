package im.data.network

import kotlinx.serialization.Serializable

/**
 * One account in the persisted account pool, keyed by its **accountId**.
 *
 * [stored] is the account's complete stored bundle, or `null` when the pool holds none for it. The
 * name and avatar are copied from the account's identity when it is parked, so the pool can be
 * listed without resolving each bundle.
 */
@Serializable
internal data class SavedAccount(
    val accountId: Long,
    val phone: String = "",
    val name: String = "",
    val avatar: String = "",
    val usedAt: Long = 0L,
    val stored: StoredAccount? = null,
)
