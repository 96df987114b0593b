/*
 * Joins through a calendar event with the stored mic_on flag, default true, and the camera check.
 * On ApiException it stores open_at, or 0 when absent, in lastOpenAt before rethrowing; other
 * exceptions pass through untouched.
 */
package im.app.ui.meeting

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import im.app.meeting.MeetingPrefs

import im.app.AccountSession
import im.core.model.ApiException

/** 按日程进会；出错时记下 open_at 再抛出 */
internal suspend fun joinMeetingByEvent(account: AccountSession, eventId: Long, prefs: MeetingPrefs, cameraOn: () -> Boolean, lastOpenAt: MutableState<Long?>, replace: Boolean) {
    try {
        account.meetings.joinByEvent(eventId, prefs.prefs.getBoolean("mic_on", true),
                cameraOn(), replace)
    } catch (e: ApiException) {
        lastOpenAt.value = (e.data["open_at"] as Long?) ?: 0L
        throw e
    }
}
