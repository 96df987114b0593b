/*
 * Acknowledges one announcement by id through the account's announcements object.
 */
package im.app.ui.announce

import im.app.AccountSession

private suspend fun ackAnnouncementById(account: AccountSession, id: Long) = account.announcements.ack(id)
