/*
 * Handles the mic switch. The new value goes into the Compose state at once and into
 * SharedPreferences under the key MeetingScreensLambda11 reads, so it becomes the initial value
 * the next time that state is created.
 */
package im.app.ui.meeting

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import im.app.meeting.MeetingPrefs

/** Mic toggle: updates the state and stores it under "mic_on". */
class MeetingJoinMicLambda1(
    val settings: MeetingPrefs,
    val micOn: MutableState<Boolean>,
    val classId: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        val on = p1 as Boolean
        when (classId) {
            0 -> {
                // The state changes before the preference write, and apply() stores
                // asynchronously.
                micOn.value = on
                settings.prefs.edit().putBoolean("mic_on", on).apply()
            }
            else -> {
                micOn.value = on
                settings.prefs.edit().putBoolean("mic_on", on).apply()
            }
        }
        return Unit
    }
}
