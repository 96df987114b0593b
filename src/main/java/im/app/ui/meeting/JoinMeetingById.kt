/*
 * Joins by meeting id with the stored mic_on flag, default true, and the camera check evaluated at
 * call time.
 */
package im.app.ui.meeting

import android.content.SharedPreferences

import im.app.meeting.MeetingPrefs

import im.app.AccountSession

/** 用会议 id 直接进，不经日历 */
internal suspend fun joinMeetingById(account: AccountSession, id: Long, prefs: MeetingPrefs, cameraOn: () -> Boolean, replace: Boolean) {
    account.meetings.joinById(id, prefs.prefs.getBoolean("mic_on", true),
            cameraOn(), replace)
}
