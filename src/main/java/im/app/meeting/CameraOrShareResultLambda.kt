/*
 * Handles activity results for the meeting. classId 0 takes a camera-permission Boolean and either
 * toggles the camera or shows a toast. Any other value takes an ActivityResult and passes its code
 * and data to onShareConsent.
 */
package im.app.meeting

import androidx.activity.result.ActivityResult
import im.app.ui.components.Toasts

class CameraOrShareResultLambda(
    private val manager: MeetingManager,
    private val classId: Int,
) : Function1<Any, Unit> {
    override fun invoke(raw: Any) {
        when (classId) {
            // Camera permission result.
            0 -> if (raw as Boolean) manager.toggleCamera()
            else Toasts.show("需要相机权限才能打开摄像头")
            // Screen capture consent result.
            else -> {
                // A raw value of any other type throws a ClassCastException here.
                val r = raw as ActivityResult
                manager.onShareConsent(r.resultCode, r.data)
            }
        }
    }
}
