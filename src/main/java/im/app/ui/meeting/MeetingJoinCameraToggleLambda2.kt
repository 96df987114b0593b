/*
 * Handles the camera switch. Turning it off updates the state and settings immediately. Turning it
 * on is handed to entry.withCamera with a MeetingJoinCameraLambda0 callback, so cameraOn becomes
 * true only when that callback runs.
 */
package im.app.ui.meeting

import androidx.compose.runtime.MutableState
import im.app.meeting.MeetingPrefs

/** Camera toggle: turning on goes through the camera access request first. */
class MeetingJoinCameraToggleLambda2(
    val entry: MeetingEntry,
    val settings: MeetingPrefs,
    val cameraOn: MutableState<Boolean>,
    val classId: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        val on = p1 as Boolean
        when (classId) {
            0 -> {
                if (on) {
                    // cameraOn is not touched here and stays false until the callback is invoked.
                    entry.withCamera.invoke(MeetingJoinCameraLambda0(settings, cameraOn, 0))
                } else {
                    cameraOn.value = false
                    settings.setCameraOn(false)
                }
            }
            else -> {
                if (on) {
                    entry.withCamera.invoke(MeetingJoinCameraLambda0(settings, cameraOn, 1))
                } else {
                    cameraOn.value = false
                    settings.setCameraOn(false)
                }
            }
        }
        return Unit
    }
}
