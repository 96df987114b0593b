/*
 * Wraps each meeting or call screen action as a callable `() -> Unit` that holds the context,
 * managers and Compose state it reads. The camera action either toggles the camera or requests the
 * camera permission. The two pin actions show an overlay prompt once per manager before falling
 * back to pinning. The calendar close action guards against closing while saving or with unsaved
 * edits.
 */
package im.app.meeting

import androidx.core.content.ContextCompat
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import im.app.call.CallManager
import im.app.call.accept
import im.app.ui.calendar.CalendarEditViewModel
import im.core.presentation.CalendarDraft

private class InMeetingAction(
    private val ui: MeetingManager.Ui,
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val meetings: MeetingManager,
) : () -> Unit {
    override fun invoke() {
        // A camera that is already on can be turned off without checking the permission, so only
        // turning it on needs the grant.
        if (ui.cameraOn || ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            meetings.toggleCamera()
        } else {
            // This only launches the permission request, and the camera is not toggled on this
            // path.
            cameraLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}

private class ActiveCallAction(
    private val context: Context,
    private val callManager: CallManager,
    private val cameraLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val call: CallManager.Ui,
) : () -> Unit {
    override fun invoke() {
        accept(context, callManager, cameraLauncher, call)
    }
}

private class ActiveCallPinAction(
    private val context: Context,
    private val callManager: CallManager,
    private val pin: () -> Unit,
    private val overlayActivity: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The overlayAsked flag limits the prompt to one time per CallManager, so later taps pin
        // even without overlay permission.
        if (!Settings.canDrawOverlays(context) && !callManager.overlayAsked) {
            callManager.overlayAsked = true
            overlayActivity.value = true
        } else {
            pin()
        }
    }
}

private class InMeetingPinAction(
    private val context: Context,
    private val meetings: MeetingManager,
    private val pin: () -> Unit,
    private val overlayDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This uses the same one-time prompt rule, tracked by the MeetingManager's own flag, which
        // is separate from CallManager's.
        if (!Settings.canDrawOverlays(context) && !meetings.overlayAsked) {
            meetings.overlayAsked = true
            overlayDialog.value = true
        } else {
            pin()
        }
    }
}

private class CalendarCloseAction(
    private val model: CalendarEditViewModel,
    private val draft: CalendarDraft,
    private val close: () -> Unit,
    private val scrim: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // While a save is running, a close request is ignored entirely: there is no confirmation
        // and no close.
        if (model.saving) return
        // A draft that differs from the original asks for confirmation before closing.
        if (draft != model.original) scrim.value = true else close()
    }
}
