/*
 * Supplies the ViewModelStore for one session's store registry and reuses an existing store, so
 * every owner for that session shares the same ViewModels until AccountNavDisposable clears them.
 */
package im.app

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Hosts per-account ViewModels while an [AccountSession] exists.  The store
 * is created on first use and registered with the session's store registry.
 */
class AccountViewModelStoreOwner(
    stores: AccountViewModelStores,
    account: AccountSession
) : ViewModelStoreOwner {
    override val viewModelStore: ViewModelStore =
        stores.stores.getOrPut(account.viewModelStores) {
            ViewModelStore().also { account.viewModelStores.stores.add(it) }
        }
}
