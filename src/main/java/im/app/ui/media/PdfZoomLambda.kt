/*
 * One callback type serves two uses: variant 0 stores a reported size into zoom.box, and other
 * variants copy zoom's scale and offset onto a graphics layer.
 */
package im.app.ui.media

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.IntSize

internal class PdfZoomLambda(
	private val zoom: PdfZoom,
	private val variant: Int,
) : (Any?) -> Unit {

	override fun invoke(p1: Any?) {
		when (variant) {
			0 -> {
				zoom.viewport = p1 as IntSize
			}

			else -> {
				val scope = p1 as GraphicsLayerScope
				scope.scaleX = zoom.scale
				scope.scaleY = zoom.scale
				scope.translationX = zoom.offset.x
				scope.translationY = zoom.offset.y
			}
		}
	}
}
