/*
 * Holds a PDF page's arguments so Compose can call PdfPage with them later, passing the stored
 * changed flags with the low bit set through updateChangedFlags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.IntSize

internal class PdfPageLambda(
	private val doc: PdfDoc,
	private val page: Int,
	private val viewSize: IntSize,
	private val width: Int,
	private val box: IntSize,
	private val changed: Int,
) : (Composer, Int) -> Unit {

	override fun invoke(p1: Composer, p2: Int): Unit =
		(::PdfPage as (PdfDoc, Int, Int, Long, Composer, Int) -> Unit)(doc, page, width, box.width.toLong() * box.height, p1, updateChangedFlags(changed or 0x1))
}
