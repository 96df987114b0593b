/*
 * Stateless helpers that combine announcement data with an owner flag.
 */
package im.app.ui.chat

import im.app.notify.MessageNotifier.Snapshot
import im.app.ui.announce.AnnouncementEntry
import im.core.model.Announcement

internal class ChatViewModelFriendsLambda {

    /**
     * Returns null when owner is false.
     */
    fun keepOwnerIfSubscribed(map: Map<Long, List<Announcement>>, owner: Boolean): Map<Long, List<Announcement>>? =
        if (owner) map else null

    fun pairWithOwner(snapshot: Snapshot, owner: Boolean) = Pair(snapshot, owner)

    /**
     * Wraps the first announcement with the unread count of the whole list. An empty list gives
     * null.
     */
    fun toAnnouncement(list: List<Announcement>, owner: Boolean): AnnouncementEntry? =
        list.firstOrNull()?.let { AnnouncementEntry(it, list.count { it.isUnread }, owner) }
}
