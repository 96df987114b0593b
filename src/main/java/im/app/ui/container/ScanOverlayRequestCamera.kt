/*
 * Asks for camera permission through the launcher only while granted is false; the launcher's own
 * result callback handles the answer.
 */
package im.app.ui.container

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** 未授予相机权限时发起权限请求。 */
internal suspend fun scanOverlayRequestCamera(
    permission: ManagedActivityResultLauncher<String, Boolean>,
    granted: MutableState<Boolean>,
) {
    if (!granted.value) permission.launch(Manifest.permission.CAMERA)
}
