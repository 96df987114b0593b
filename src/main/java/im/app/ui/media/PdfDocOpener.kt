/*
 * Opens a PDF read-only, measures every page and wraps the descriptor, renderer and sizes in a
 * PdfDoc. It publishes the PdfDoc through opened before returning, and on any exception it closes
 * the renderer and descriptor and rethrows.
 */
package im.app.ui.media

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.ui.unit.IntSize
import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun openPdfDoc(file: File, opened: Ref.ObjectRef<PdfDoc?>): PdfDoc {
    val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    var created: PdfRenderer? = null
    try {
        val renderer = PdfRenderer(descriptor)
        created = renderer
        // Each page is opened and closed in turn, since PdfRenderer allows one open page at a
        // time.
        val sizes = (0 until renderer.pageCount).map { index ->
            renderer.openPage(index).use { IntSize(it.width, it.height) }
        }
        // The renderer is closed here because no PdfDoc owns it yet.
        if (sizes.isEmpty()) {
            renderer.close()
            throw IllegalStateException("empty pdf")
        }
        // Hand the open document out so it can still be closed on cancellation.
        val doc = PdfDoc(descriptor, renderer, sizes)
        opened.element = doc
        return doc
    } catch (failure: Exception) {
        // runCatching keeps a close failure from hiding the original exception.
        runCatching { created?.close() }
        runCatching { descriptor.close() }
        throw failure
    }
}
