/*
 * Holds all signed-in identities for one phone number as an immutable value; every change returns
 * a copy, and identities are matched by their session's userId.
 */
package im.data.network

import kotlinx.serialization.Serializable

/**
 * All signed-in identities for one phone number.
 */
@Serializable
data class StoredAccount(
    val currentUserId: Long,
    val identities: List<StoredIdentity> = emptyList(),
    val accountId: Long = 0,
    val phone: String = "",
) {
    fun identity(userId: Long): StoredIdentity? =
        identities.firstOrNull { it.session.userId == userId }

    fun others(userId: Long): List<StoredIdentity> =
        identities.filter { it.session.userId != userId }

    fun select(userId: Long) = copy(currentUserId = userId)

    /**
     * A zero or negative accountId keeps the stored one, and an empty phone keeps the stored
     * phone; for example withAccount(0, "x") on accountId 7 keeps 7.
     */
    fun withAccount(accountId: Long, phone: String) =
        copy(
            accountId = accountId.takeIf { it > 0 } ?: this@StoredAccount.accountId,
            phone = phone.ifEmpty { this@StoredAccount.phone },
        )

    fun withSession(session: StoredSession): StoredAccount {
        val index = identities.indexOfFirst { it.session.userId == session.userId }
        // Appends a new identity for an unknown user; a known user keeps its position and only its
        // session is replaced.
        if (index < 0) return copy(identities = identities + StoredIdentity(session, "", 1, "", "", ""))
        return copy(
            identities =
                identities.toMutableList().apply {
                    set(index, get(index).copy(session = session))
                }
        )
    }

    fun without(userId: Long): StoredAccount? {
        val remaining = identities.filterNot { it.session.userId == userId }
        // Removing the last identity yields null, not an empty account; currentUserId is left as
        // it was.
        if (remaining.isEmpty()) return null
        return copy(identities = remaining)
    }

    companion object {
        fun single(session: StoredSession) =
            StoredAccount(
                currentUserId = session.userId,
                identities = listOf(StoredIdentity(session, "", 1, "", "", "")),
            )
    }
}
