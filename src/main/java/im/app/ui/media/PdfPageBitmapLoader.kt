/*
 * Chooses a bitmap size for one PDF page from the screen width and a pixel budget, then renders
 * the page into Compose state.
 */
package im.app.ui.media

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import kotlin.math.sqrt

// Renders one page at twice the screen width, shrunk to at most maxPixels, into the bitmap state.
internal suspend fun loadPdfPageBitmap(
    size: IntSize,
    screenWidth: Int,
    maxPixels: Long,
    doc: PdfDoc,
    index: Int,
    bitmap: MutableState<Bitmap?>,
) {
    val pageWidth = size.width
    val pageHeight = size.height
    // On a zero or negative size, the function returns and leaves the bitmap as it was.
    if (pageWidth <= 0 || pageHeight <= 0 || screenWidth <= 0) return
    var width = screenWidth * 2
    // Height keeps the page's aspect ratio, with Long math to avoid overflow; for example, a
    // 612x792 page on a 1080px screen gives 2160x2795.
    var height = (pageHeight * width.toLong() / pageWidth).toInt().coerceAtLeast(1)
    val pixels = width.toLong() * height
    if (pixels > maxPixels) {
        // The square root shrinks both sides by the same factor; 2160x2795 (6,037,200 pixels)
        // under a 4,000,000 cap scales by 0.814 to 1758x2275.
        val scale = sqrt(maxPixels.toDouble() / pixels)
        width = (width * scale).toInt().coerceAtLeast(1)
        height = (height * scale).toInt().coerceAtLeast(1)
    }
    bitmap.value = doc.render(index, width, height)
}
