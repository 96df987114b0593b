/*
 * Runs the photo stamp on the default dispatcher, shows a toast if stamping fails, clears the
 * capturing flag, then passes the file on.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stamp the photo off the main thread, then hand it to the caller unless the screen is gone. */
internal suspend fun stampAndNotify(
    file: File,
    lines: ArrayList<String>,
    onShot: (File) -> Unit,
    capturing: MutableState<Boolean>,
    disposed: MutableState<Boolean>,
) {
    val stamped = withContext(Dispatchers.Default) { PhotoStamp.apply(file, lines) }
    if (!stamped) Toasts.show("水印没有加上")
    // This is cleared before the disposed check, so capture ends even if the screen is gone.
    capturing.value = false
    // The file is handed on whether or not the stamp succeeded.
    if (!disposed.value) onShot(file)
}
