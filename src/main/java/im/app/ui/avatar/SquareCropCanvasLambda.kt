/*
 * Draws the square crop editor. The bitmap is scaled to cover the crop square, multiplied by the
 * current zoom, and centred in the view shifted by the pan. Then four translucent black bands
 * shade everything outside a centred crop square, and a white outline marks the square. The crop
 * square stays at the view centre whatever the zoom or pan.
 */
package im.app.ui.avatar

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.geometry.Size
import kotlin.math.roundToInt

internal class SquareCropCanvasLambda(
    private val bitmap: android.graphics.Bitmap,
    private val side: Float,
    private val imageBitmap: androidx.compose.ui.graphics.ImageBitmap,
    private val viewWidth: Float,
    private val viewHeight: Float,
    private val strokeWidth: Float,
    private val zoomState: androidx.compose.runtime.MutableFloatState,
    private val panState: MutableState<im.core.presentation.Pan>,
) : (androidx.compose.ui.graphics.drawscope.DrawScope) -> kotlin.Unit {
    override fun invoke(p1: androidx.compose.ui.graphics.drawscope.DrawScope) {
        val cropSide = side
        // Scale so that the image covers the crop square at zoom 1.
        val baseScale =
            if (bitmap.width > 0 && bitmap.height > 0) {
                // Taking the larger ratio fills the square along both axes. For example, an
                // 800×400 bitmap with side 300 gives max(0.375, 0.75) = 0.75, so it is drawn at
                // 600×300 at zoom 1.
                maxOf(cropSide / bitmap.width, cropSide / bitmap.height)
            } else {
                // A zero-sized bitmap falls back to scale 1 instead of dividing by zero.
                1f
            }
        val finalScale = baseScale * zoomState.floatValue
        val drawW = bitmap.width * finalScale
        val drawH = bitmap.height * finalScale
        // The pan shifts the image centre away from the view centre. For example, a 400-wide view,
        // pan x of 20 and drawW of 600 give tlX = 200 + 20 − 300 = −80.
        val tlX = (viewWidth / 2f + panState.value.x - drawW / 2f).roundToInt()
        val tlY = (viewHeight / 2f + panState.value.y - drawH / 2f).roundToInt()
        p1.drawImage(
            image = imageBitmap,
            dstOffset = androidx.compose.ui.unit.IntOffset(tlX, tlY),
            dstSize = IntSize(drawW.roundToInt(), drawH.roundToInt()),
            filterQuality = FilterQuality.Medium,
        )
        // Here `left` and `top` are the margins that centre the crop square; a side larger than
        // the view makes them negative.
        val left = (viewWidth - cropSide) / 2f
        val top = (viewHeight - cropSide) / 2f
        // Dim the area above, below, left and right of the crop square.
        p1.drawRect(
            color = Color.Black.copy(alpha = 0.6f),
            topLeft = Offset.Zero,
            size = Size(viewWidth, top),
        )
        // The bottom band spans the full width and runs from the square's lower edge to the bottom
        // of the view.
        p1.drawRect(
            color = Color.Black.copy(alpha = 0.6f),
            topLeft = Offset(0f, top + cropSide),
            size = Size(viewWidth, viewHeight - top - cropSide),
        )
        // The left and right bands cover only the square's height, so they never overlap the top
        // and bottom bands. Without this the corners would be shaded twice.
        p1.drawRect(
            color = Color.Black.copy(alpha = 0.6f),
            topLeft = Offset(0f, top),
            size = Size(left, cropSide),
        )
        p1.drawRect(
            color = Color.Black.copy(alpha = 0.6f),
            topLeft = Offset(left + cropSide, top),
            size = Size(viewWidth - left - cropSide, cropSide),
        )
        val offset = Offset(left, top)
        val size = Size(cropSide, cropSide)
        // A Compose stroke straddles the rectangle edge, so half of `strokeWidth` falls inside the
        // square and half lies over the dim bands.
        val stroke =
            androidx.compose.ui.graphics.drawscope.Stroke(
                width = strokeWidth,
            )
        p1.drawRect(
            color = Color.White,
            topLeft = offset,
            size = size,
            style = stroke,
        )
    }
}
