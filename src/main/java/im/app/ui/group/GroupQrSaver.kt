/*
 * Renders the QR card layer to a bitmap, pads it with a white border off the main thread, writes a
 * PNG into the cache directory, passes it to the gallery and deletes the temporary file. The
 * saving flag is always cleared and a toast reports the outcome.
 */
package im.app.ui.group

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer

import im.app.media.MediaFiles
import im.app.ui.components.Toasts
import im.core.model.ImLog

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把二维码卡片导出为带白边的 PNG，再保存到相册。 */
internal suspend fun saveGroupQr(
    card: GraphicsLayer,
    media: MediaFiles,
    groupId: Long,
    cacheDir: File?,
    state: MutableState<Boolean>,
) {
    var saved = true
    try {
        val source = card.toImageBitmap().asAndroidBitmap()
        val file = withContext(Dispatchers.IO) {
            val dir = cacheDir!!
            // A hardware bitmap cannot be drawn onto a software Canvas, so it is first copied to
            // ARGB_8888.
            val safeSource = if (source.config == Bitmap.Config.HARDWARE) {
                source.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                source
            }
            // The margin is 6% of the width on every side: a 500×500 card gives a margin of 30 and
            // a 560×560 output.
            val margin = (safeSource.width * 0.06f).toInt()
            val output = Bitmap.createBitmap(
                safeSource.width + margin * 2,
                safeSource.height + margin * 2,
                Bitmap.Config.ARGB_8888,
            )
            Canvas(output).apply {
                drawColor(Color.WHITE)
                drawBitmap(safeSource, margin.toFloat(), margin.toFloat(), null)
            }
            File(
                dir,
                "group_qr_${System.nanoTime()}" + ".png",
            ).also { out ->
                out.outputStream().use { output.compress(Bitmap.CompressFormat.PNG, 100, it) }
                output.recycle()
            }
        }
        media.saveToGallery(file, "group_qr_${groupId}_${System.currentTimeMillis()}.png")
        file.delete()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not reported as a failed save; the finally block still
        // clears the flag, and no toast is shown.
        throw e
    } catch (e: Exception) {
        // Any other error, including a null cacheDir, logs a warning and leads to the failure
        // toast.
        ImLog.sink.log('W', "GroupQr", "save group qr failed", e)
        saved = false
    } finally {
        state.value = false
    }
    Toasts.show(if (saved) "已保存到相册" else "保存失败")
}
