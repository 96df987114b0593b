/*
 * Holds an open PDF file descriptor and its renderer, and renders pages into new bitmaps on the IO
 * dispatcher. A shared mutex serializes rendering and closing, so only one page is open at a time
 * and closing waits for any render in progress.
 */
package im.app.ui.media

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.ui.unit.IntSize
import im.core.model.ImLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PdfDoc(val fd: ParcelFileDescriptor, val renderer: PdfRenderer, val sizes: List<IntSize>) {
    val lock = Mutex()

    // Closes the renderer first, ignoring its failure; the result reflects closing the descriptor.
    suspend fun close(): Result<Unit> = lock.withLock {
        runCatching { renderer.close() }
        runCatching { fd.close() }
    }

    suspend fun render(index: Int, w: Int, h: Int): Bitmap? = lock.withLock {
        withContext(Dispatchers.IO) {
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            try {
                // Page content is drawn over this opaque white fill rather than a transparent
                // bitmap.
                bmp.eraseColor(0xFFFFFFFF.toInt())
                renderer.openPage(index).use { page ->
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
                bmp
            } catch (e: Exception) {
                bmp.recycle()
                // The bitmap is already recycled, so cancellation still propagates without leaking
                // it; other failures are logged and yield null.
                if (e is CancellationException) throw e
                ImLog.sink.log('W', "PdfPages", "render page $index failed", e)
                null
            }
        }
    }
}
