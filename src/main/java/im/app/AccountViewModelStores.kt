/*
 * Holds one ViewModelStore per ViewModelStoreRegistry; clearing this ViewModel detaches each store
 * from its registry's stores and clears it.
 */
package im.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore

class AccountViewModelStores : ViewModel() {
    val stores = HashMap<ViewModelStoreRegistry, ViewModelStore>()

    public override fun onCleared() {
        // The keys are copied so entries can be removed inside the loop.
        for (account in stores.keys.toList()) {
            val store = stores.remove(account) ?: continue
            account.stores.remove(store)
            store.clear()
        }
    }
}
