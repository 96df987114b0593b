/*
 * Click action that opens the entry's friend profile; both kind branches call openProfile with the
 * same userId.
 */
package im.app.ui.contacts

import im.core.presentation.FriendIndex

private class OpenProfileAction(
    private val openProfile: (Long) -> Unit,
    private val e: FriendIndex.Entry,
    val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        if (kind == 0) openProfile(e.friend.userId) else openProfile(e.friend.userId)
    }
}
