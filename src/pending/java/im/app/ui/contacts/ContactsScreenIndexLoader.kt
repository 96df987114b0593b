/*
 * Builds the contact index from the current friends, users and own tenant and user ids on the
 * default dispatcher, then assigns it as the produced state's value.
 */
package im.app.ui.contacts

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ContactIndex?>.loadContactIndex(
    friends: State<List<Friend>>,
    users: State<Map<Id<User>, User>?>,
    selfTenant: State<Id<Tenant>?>,
    selfPersonal: State<Id<User>?>,
) {
    // The states are read on the background dispatcher, when the index is built
    value = withContext(Dispatchers.Default) {
        // Each state is read once here, so later changes need another call to be reflected.
        buildContactIndex(friends.value, users.value, selfTenant.value, selfPersonal.value)
    }
}
