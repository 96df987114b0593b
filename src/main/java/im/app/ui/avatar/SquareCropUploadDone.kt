/*
 * Runs the avatar upload inside a coroutine, then reports the outcome. On success it shows a toast
 * and calls `onDone`; otherwise it shows the returned error text. Either way it clears `busyState`
 * first.
 */
package im.app.ui.avatar

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.presentation.CropRect

internal class SquareCropUploadDone(
    private val upload: suspend (Context, Bitmap, CropRect?) -> String?,
    private val context: Context,
    private val bitmap: Bitmap,
    private val rect: CropRect?,
    private val onDone: () -> kotlin.Unit,
    private val busyState: MutableState<kotlin.Boolean>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> kotlin.Unit {
    override suspend fun invoke(p1: kotlinx.coroutines.CoroutineScope) {
        // A null result means the upload succeeded; otherwise it is the error message.
        val err = upload(context, bitmap, rect)
        // `busyState` is cleared only when `upload` returns; an exception thrown from `upload`
        // skips this line and the toasts.
        busyState.value = false
        if (err == null) {
            Toasts.show("头像已更新")
            // `onDone` runs only after a successful upload, never after an error.
            onDone()
        } else {
            Toasts.show(err)
        }
    }
}
