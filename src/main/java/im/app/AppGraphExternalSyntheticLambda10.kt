/*
 * Updates the saved account list for one captured StoredAccount, picked by classId. Parking passes
 * the current time and the account to SavedAccounts.park, dropping removes it by accountId, and
 * merging copies its sessions into a stored copy. Branches 0 and 3, and branches 1 and 4, do the
 * same thing.
 */
package im.app

import im.data.network.SavedAccounts
import im.data.network.StoredAccount

/** Shared body for several small lambdas on [account]; [classId] selects which one runs. */
class AppGraphExternalSyntheticLambda10(
    @JvmField val account: StoredAccount,
    @JvmField val classId: Int,
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        when (classId) {
            0 -> return parkLostSession(o as SavedAccounts)
            1 -> return dropLostSession(o as SavedAccounts)
            2 -> return mergeLostSession(o as StoredAccount?)
            3 -> return parkAccount(o as SavedAccounts)
            else -> return dropSwitchedIn(o as SavedAccounts)
        }
    }

    private fun parkLostSession(it: SavedAccounts): Any {
        return it.park(System.currentTimeMillis(), account)
    }

    private fun dropLostSession(it: SavedAccounts): Any {
        return it.without(account.accountId)
    }

    // Copies the incoming sessions onto the stored account for identities it already has.
    private fun mergeLostSession(a: StoredAccount?): Any {
        // With no stored copy, the captured account is returned unchanged.
        if (a == null) {
            return account
        }
        var acc: StoredAccount = a
        // Only sessions whose userId already has an identity in the stored copy are carried over,
        // each step building on the last; e.g. stored {u1} with captured {u1, u2} updates u1 and
        // ignores u2.
        for (slot in account.identities) {
            if (acc.identity(slot.session.userId) != null) {
                acc = acc.withSession(slot.session)
            }
        }
        return acc
    }

    private fun parkAccount(s: SavedAccounts): Any {
        return s.park(System.currentTimeMillis(), account)
    }

    private fun dropSwitchedIn(s: SavedAccounts): Any {
        return s.without(account.accountId)
    }
}
