/*
 * Fills a lazy list with one PdfListItem per entry of doc.sizes, passing each entry's index and
 * value along with the shared page width and view size.
 */
package im.app.ui.media

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.unit.IntSize

internal class PdfListContent(
	private val doc: PdfDoc,
	private val pageWidth: Int,
	private val viewSize: IntSize,
) : (LazyListScope) -> Unit {

	override fun invoke(p1: LazyListScope) {
		val ratios = doc.sizes
		p1.itemsIndexed(ratios) { index, ratio ->
			PdfListItem(doc, index, ratio, pageWidth, viewSize)
		}
	}
}
