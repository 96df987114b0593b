package im.app.ui.media

import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import im.app.ui.components.Toasts
import im.app.ui.components.guard

// Opens a document picker, rate-limited by the shared guard.
class FilePickerLambda17(val launcher: ManagedActivityResultLauncher<Array<String>, *>, val kind: Int) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> {
                if (guard.allow(SystemClock.elapsedRealtime(), "picker:file")) {
                    // Only kind 0 catches a launch failure and shows a toast instead. The other
                    // kinds share the "picker:drive" key and let the exception propagate.
                    runCatching {
                        launcher.launch(arrayOf<String>("*/*"))
                    }.onFailure { Toasts.show("没有可用的文件选择器") }
                }
            }
            1 -> {
                if (guard.allow(SystemClock.elapsedRealtime(), "picker:drive")) {
                    launcher.launch(arrayOf<String>("*/*"))
                }
            }
            else -> {
                if (guard.allow(SystemClock.elapsedRealtime(), "picker:drive")) {
                    launcher.launch(arrayOf<String>("*/*"))
                }
            }
        }
    }
}
