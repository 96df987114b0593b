/*
 * Handles a permission-request result map keyed by permission name. Once the microphone is
 * allowed, it accepts the call through CallManager; otherwise it shows a toast and does not
 * accept.
 */
package im.app.call

import androidx.core.content.ContextCompat
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import im.app.ui.components.Toasts

class CallPermissionHandler(
    private val context: Context,
    private val manager: CallManager,
    /** Selects how the permission result is handled. */
    private val classId: Int,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(result: Map<String, Any?>) {
        val ctx = context
        val m = manager
        when (classId) {
            0 -> {
                // The microphone counts as allowed if the result maps it to true or it was already
                // granted, so a missing key still passes when permission was given earlier.
                val micOk = result[Manifest.permission.RECORD_AUDIO] == true ||
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                if (!micOk) {
                    Toasts.show("需要麦克风权限才能通话")
                } else {
                    val camOk = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    // The first argument is true when the camera is not granted; for example,
                    // microphone granted and camera denied gives accept(true, false).
                    m.accept(!camOk, false)
                }
            }
            else -> {
                // This branch ignores the result map and reads only the current grant.
                if (ContextCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    m.accept(true, true)
                } else {
                    Toasts.show("需要麦克风权限才能通话")
                }
            }
        }
    }
}
