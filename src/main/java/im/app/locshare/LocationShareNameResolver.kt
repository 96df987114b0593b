/*
 * Turns user ids into display names for location sharing, with an override layer placed in front
 * of another resolver.
 */
package im.app.locshare

import androidx.compose.runtime.State
import im.core.model.Friend
import im.core.model.User
import im.core.presentation.NameResolver

internal class LocationShareNameResolver(
    private val friends: State<Map<Long, Friend>>,
    private val users: State<Map<Long, User>>,
) : NameResolver {

    override fun name(uid: Long): String {
        val f = friends.value[uid]
        val remark = f?.remark
        // A blank remark counts as absent; for example, uid 42 with no friend or user entry yields
        // "用户42".
        if (remark != null && remark.isNotBlank()) return remark
        val u = users.value[uid]
        return u?.name ?: "用户$uid"
    }
}

internal class OverrideNameResolver(
    private val overrides: LinkedHashMap<Long, String>,
    private val fallback: NameResolver,
) : NameResolver {

    override fun name(uid: Long): String {
        // An override wins; otherwise the lookup is delegated unchanged.
        return overrides[uid] ?: fallback.name(uid)
    }
}
