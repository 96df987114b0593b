/*
 * Forwards to announcements.ack; unlike readAnnouncement, failures reach the caller.
 */
package im.app.ui.announce

import im.app.AccountSession

suspend fun ackAnnouncement(account: AccountSession, id: Long) {
    account.announcements.ack(id)
}
