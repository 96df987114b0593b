/*
 * Wraps the two screen-share steps as one no-argument callback chosen by classId. Variant 0 asks
 * the MeetingManager to start sharing and hands it a variant-1 instance. The manager later invokes
 * that instance to launch the system screen-capture consent intent through the activity-result
 * launcher. If the launch cannot happen, variant 1 reports the failure back through
 * onShareConsent.
 */
package im.app.meeting

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import im.app.ui.components.Toasts

class ShareActionLambda private constructor(
    private val classId: Int,
    private val manager: MeetingManager,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
) : Function0<Unit> {
    /**
     * Parameter order alone picks the variant: putting the launcher first yields classId 1, the
     * consent step.
     */
    constructor(
        launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        context: Context,
        manager: MeetingManager,
    ) : this(1, manager, launcher, context)
    
    /**
     * Putting the manager first yields classId 0, the start-share step that builds its own consent
     * callback.
     */
    constructor(
        manager: MeetingManager,
        launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        context: Context,
    ) : this(0, manager, launcher, context)

    override fun invoke() {
        when (classId) {
            // Starts screen sharing; once a seat is ready the manager asks for capture consent.
            0 -> manager.startShare(ShareActionLambda(launcher, context, manager))
            // Asks the system for screen capture consent; a failure cancels the share.
            else -> {
                val result = runCatching {
                    // If the service is missing, the !! throws, and runCatching sends that down
                    // the same failure path as a launch error.
                    val projectionManager = context.getSystemService(MediaProjectionManager::class.java)!!
                    launcher.launch(projectionManager.createScreenCaptureIntent())
                }
                if (result.exceptionOrNull() != null) {
                    // Result code 0 matches Activity.RESULT_CANCELED with null data, the same
                    // shape a real consent result passes to onShareConsent, so the manager treats
                    // a launch failure like a declined request before the retry toast.
                    manager.onShareConsent(0, null)
                    Toasts.show("共享屏幕没有开始，请重试")
                }
            }
        }
    }
}
