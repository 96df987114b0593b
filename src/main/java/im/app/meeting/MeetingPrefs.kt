/*
 * The account's meeting entry settings (preferences file im_meeting): whether to join with the
 * microphone ("mic_on", default on) and the camera ("camera_on", default off).
 */
package im.app.meeting

import android.content.SharedPreferences

/** 入会设置：麦克风、摄像头默认开关。 */
class MeetingPrefs(val prefs: SharedPreferences) {
    fun setCameraOn(on: Boolean) {
        prefs.edit().putBoolean("camera_on", on).apply()
    }
}
