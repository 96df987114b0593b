/*
 * Flips announcement muting by writing the inverse of the entry's current muted flag.
 */
package im.app.ui.conversations

import im.app.AccountSession
import im.app.ui.announce.AnnouncementEntry

/** 静音 / 取消静音当前公告 */
internal suspend fun toggleAnnouncementMute(session: AccountSession, entry: AnnouncementEntry) {
    session.announcements.setMuted(!entry.muted)
}
