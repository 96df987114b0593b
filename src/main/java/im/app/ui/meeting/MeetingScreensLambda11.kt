/*
 * Gives the initial mic state as a Compose state read from the "mic_on" preference, which is true
 * when the key is missing. The never-equal policy makes every write notify readers, even one that
 * stores the same value.
 */
package im.app.ui.meeting

import android.content.SharedPreferences
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.mutableStateOf
import im.app.meeting.MeetingPrefs

/** Initial mic state, read from the "mic_on" preference (default on). */
class MeetingScreensLambda11(val settings: MeetingPrefs, val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            0 -> return mutableStateOf(
                settings.prefs.getBoolean("mic_on", true),
                neverEqualPolicy(),
            )
            else -> return mutableStateOf(
                settings.prefs.getBoolean("mic_on", true),
                neverEqualPolicy(),
            )
        }
    }
}
