/*
 * Hands a not-found event id to the account calendar.
 */
package im.app.ui.meeting

import im.app.AccountSession

/** 日程找不到对应会议时交给日历处理 */
internal suspend fun meetingEntryCalendarCode(account: AccountSession, eventId: Long) {
    account.calendar.onNotFound(eventId)
}
