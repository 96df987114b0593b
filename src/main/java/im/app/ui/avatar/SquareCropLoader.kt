/*
 * Decodes the image for the square cropper on `Dispatchers.IO` through `AvatarImages.load` and
 * publishes the result into `bitmapState`. A failure logs a warning under "AvatarCrop" and sets
 * `loadFailedState` instead.
 */
package im.app.ui.avatar

import androidx.compose.runtime.MutableState
import im.core.model.ImLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SquareCropLoader(
    private val context: android.content.Context,
    private val uri: android.net.Uri,
    private val bitmapState: MutableState<android.graphics.Bitmap?>,
    private val loadFailedState: MutableState<kotlin.Boolean>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> kotlin.Unit {
    override suspend fun invoke(p1: kotlinx.coroutines.CoroutineScope) {
        try {
            bitmapState.value =
                withContext(Dispatchers.IO) { AvatarImages.load(context, uri) }
        } catch (
            e: java.util.concurrent.CancellationException,
        ) {
            throw e
        } catch (
            e: Exception,
        ) {
            ImLog.sink.log(
                'W',
                "AvatarCrop",
                "load failed",
                e,
            )
            // On failure `bitmapState` keeps whatever value it held before.
            loadFailedState.value = true
        }
    }
}
