/*
 * The announcement entry of the message list: the latest announcement, how many are unread and
 * whether the entry is muted.
 */
package im.app.ui.announce

import im.core.model.Announcement

data class AnnouncementEntry(val latest: Announcement, val unread: Int, val muted: Boolean)
