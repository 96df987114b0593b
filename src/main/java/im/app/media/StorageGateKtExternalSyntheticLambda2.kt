/*
 * Gates an action behind a runtime permission: kind 0 checks write-external-storage and every
 * other kind checks camera. With the permission held the action runs at once. Otherwise it is
 * stored in pendingAction and the launcher asks for the permission.
 */
package im.app.media

import androidx.core.content.ContextCompat
import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState


// Runs the action if the storage (kind 0) or camera permission is held; otherwise keeps it pending
// and requests the permission.
class StorageGateKtExternalSyntheticLambda2 internal constructor(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, *>,
    private val pendingAction: MutableState<(() -> Unit)?>,
    private val kind: Int,
) : (() -> Unit) -> Unit {
    override fun invoke(action: () -> Unit) {
        when (kind) {
            0 -> if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                action()
            } else {
                // The action is saved before launching so the result handler can find it, and it
                // replaces any earlier pending action.
                pendingAction.value = action
                launcher.launch("android.permission.WRITE_EXTERNAL_STORAGE")
            }
            else -> if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                action()
            } else {
                // Kinds 1, 2 or any other non-zero value all end here, waiting on the camera
                // permission.
                pendingAction.value = action
                launcher.launch("android.permission.CAMERA")
            }
        }
    }
}
