/*
 * Requests camera permission first and, once it is granted, also requests the microphone when
 * video capture is wanted.
 */
package im.app.ui.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal fun requestCameraPermission(
  permission: ManagedActivityResultLauncher<String, Boolean>,
  granted: MutableState<Boolean>,
  video: Boolean,
  context: Context,
  mic: ManagedActivityResultLauncher<String, Boolean>,
) {
  if (!granted.value) {
    permission.launch(Manifest.permission.CAMERA)
    // The microphone is only asked for on a later call, after granted records that the camera was
    // allowed.
    return
  }
  // Video capture also needs the microphone; a failed launch is ignored.
  if (video && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
    runCatching { mic.launch(Manifest.permission.RECORD_AUDIO) }
  }
}
