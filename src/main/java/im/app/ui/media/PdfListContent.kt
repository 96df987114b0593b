/*
 * Fills a lazy list with one PdfListItem per entry of doc.sizes, passing each entry's index and
 * value along with the shared page width and view size.
 */
package im.app.ui.media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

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

/*
 * Lays out a zoomable vertical list of PDF pages with a fading page-number label on top. The outer
 * Box reports its size to PdfZoom and hands pointer gestures to it. The zoom's scale and translate
 * values are then applied to the whole LazyColumn as one graphics-layer transform, so pages keep
 * their unscaled layout. Each row draws one page through PdfPage with the screen width in pixels
 * and the pixel cap. The label shows while labelVisible is true. */
@Composable
internal fun BoxWithConstraintsScope.PdfListContent(
    density: Density,
    list: LazyListState,
    scope: CoroutineScope,
    zoom: PdfZoom,
    doc: PdfDoc,
    maxPixels: Long,
    labelVisible: MutableState<Boolean>,
    current: State<Int>,
) {
    // maxWidth comes from the BoxWithConstraintsScope receiver and is turned into pixels for
    // sizing page bitmaps; for example, 360dp at density 3 gives 1080.
    val screenWidth = with(density) { maxWidth.roundToPx() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { zoom.viewport = it }
            .pointerInput(Unit) { zoom.detectGestures(this, list, scope) },
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().graphicsLayer {
                scaleX = zoom.scale
                scaleY = zoom.scale
                translationX = zoom.offset.x
                translationY = zoom.offset.y
            },
            state = list,
            contentPadding = PaddingValues(
                horizontal = 8.dp, vertical = 10.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The page index serves as the key; this holds because the page count in doc is fixed.
            items(doc.sizes.size, key = { it }) { index ->
                PdfPage(doc, index, screenWidth, maxPixels)
            }
        }
        // The label fades in over 150ms and fades out more slowly, over 300ms.
        AnimatedVisibility(
            visible = labelVisible.value,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(300)),
        ) {
            // current is zero-based, so the first page shows as 1 out of the page count.
            PdfPageIndicator(current.value + 1, doc.sizes.size)
        }
    }
}
