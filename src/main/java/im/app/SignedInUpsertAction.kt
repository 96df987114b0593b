/*
 * Writes the given self user into the session's org directory by upsert.
 */
package im.app

import im.core.model.User

/** Upserts our own user row into the session's org directory. */
internal class SignedInUpsertAction(
    private val account: AccountSession,
    private val self: User,
) {
    suspend fun run() {
        account.org.upsertSelf(self)
    }
}
