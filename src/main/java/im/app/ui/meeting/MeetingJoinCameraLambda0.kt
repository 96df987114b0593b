/*
 * Callback passed to the camera access request. When run, it sets cameraOn to true and stores the
 * choice through setCameraOn, whichever classId it was built with.
 */
package im.app.ui.meeting

import androidx.compose.runtime.MutableState
import im.app.meeting.MeetingPrefs

/** Turns the camera on once camera access is granted. */
class MeetingJoinCameraLambda0(
    val settings: MeetingPrefs,
    val cameraOn: MutableState<Boolean>,
    val classId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                cameraOn.value = true
                settings.setCameraOn(true)
            }
            else -> {
                cameraOn.value = true
                settings.setCameraOn(true)
            }
        }
        return Unit
    }
}
