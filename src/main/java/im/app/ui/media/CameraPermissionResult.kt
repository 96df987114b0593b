/*
 * Handles the camera permission launcher's answer: it records the result in Compose state, then
 * either reports the denial or chains a microphone request through a second launcher.
 */
package im.app.ui.media

import androidx.core.content.ContextCompat
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts

/**
 * 相机权限结果回调：拒绝时提示并回调 [onDenied]；授予后按需申请录音权限，申请出错时忽略。
 */
class CameraPermissionResult(
    private val onDenied: () -> Unit,
    private val hasPermission: MutableState<Boolean>,
    private val recordAudio: Boolean,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
) : Function1<Boolean, Unit> {
    
    override fun invoke(granted: Boolean) {
        // The result is stored before branching, so a denial also sets the state to false.
        hasPermission.value = granted
        if (!granted) {
            Toasts.show("没有相机权限，可以在系统设置里开启")
            onDenied()
        } else if (recordAudio && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            kotlin.runCatching { launcher.launch(Manifest.permission.RECORD_AUDIO) }
        }
        
    }
}
