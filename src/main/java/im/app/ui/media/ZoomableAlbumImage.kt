/*
 * The zoomable album image: pinch to zoom and pan (zoomGestures), double tap to zoom in about the
 * tap or back out and single tap for onTap (ZoomableImageGestures). onZoomed hears whether the
 * image is left zoomed. Zoom starts over for each image.
 */
package im.app.ui.media

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import coil3.compose.AsyncImage
import im.core.presentation.AlbumImage

/**
 * The casts at the second pointerInput hand the IntSize state and the Boolean callback over as the
 * Any? types ZoomableImageGestures takes.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun ZoomableImage(image: AlbumImage, onZoomed: (Boolean) -> Unit, onTap: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The box size is not keyed to the image because it measures the layout, while scale and
    // offset are keyed to image.id so each new image starts at 1x with no offset.
    val box = remember { mutableStateOf(IntSize.Zero) }
    val scale = remember(image.id) { mutableFloatStateOf(1f) }
    val offset = remember(image.id) { mutableStateOf(Offset.Zero) }
    // Both gesture handlers are keyed to image.id, so they restart with a new image and capture
    // its fresh scale and offset states.
    Box(
        Modifier.fillMaxSize()
            .onSizeChanged { box.value = it }
            .pointerInput(image.id) { zoomGestures(onZoomed, box, scale, offset) }
            .pointerInput(image.id, block = ZoomableImageGestures(scale, scope, offset, box as MutableState<Any?>, onZoomed as (Any?) -> Unit, onTap)),
        contentAlignment = Alignment.Center,
    ) {
        // The image is loaded by its MediaStore id from the external images collection and fitted
        // inside the box.
        AsyncImage(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.id),
            null,
            Modifier.fillMaxSize().graphicsLayer {
                // Scale and offset are read in the layer block, so zoom and pan change only the
                // drawn layer, scaled about its centre; with a 1000 px wide box at 2x,
                // clampZoomableImage keeps translationX between -500 and 500.
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            },
            contentScale = ContentScale.Fit,
        )
    }
}
