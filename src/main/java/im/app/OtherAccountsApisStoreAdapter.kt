/*
 * Turns one of two receivers into a single-argument callback, picking the behaviour from the id
 * fixed when the adapter is built.
 */
package im.app

import androidx.compose.runtime.collection.MutableVector
import im.data.network.SavedAccounts

// Bound reference: id 0 forwards to OtherAccounts.update, any other id adds the candidate to a MutableVector.
class OtherAccountsApisStoreAdapter(
    private val classId: Int,
    private val receiver: Any
) : Function1<Any?, Unit> {

    override fun invoke(p1: Any?) {
        if (classId == 0) {
            // The argument and the receiver are cast only when the callback runs, so a receiver or
            // argument of the wrong kind throws ClassCastException then, not at construction.
            p1 as Function1<SavedAccounts, SavedAccounts>
            (receiver as OtherAccounts).update(p1)
        } else {
            (receiver as MutableVector<Any?>).add(p1)
        }
    }
}
