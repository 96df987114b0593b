/*
 * The avatar viewer (pinch to zoom 1-5x, pan while zoomed, double tap to zoom, long press for
 * "save", tap to close) and the square crop page that uploads a new avatar: the picked image is
 * decoded upright, zoomed and panned under a fixed square, and the square's part is cropped,
 * uploaded and set as the profile avatar (AvatarUpload).
 */
package im.app.ui.avatar

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import im.app.media.download
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.components.ActionSheet
import im.app.ui.components.BusyMask
import im.app.ui.components.EmptyState
import im.app.ui.components.IconButton48
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SheetAction
import im.app.ui.components.Spinner
import im.app.ui.components.Toasts
import im.app.ui.theme.ImType
import im.core.presentation.CardUi
import im.core.presentation.CropRect
import im.core.presentation.Pan
import kotlinx.coroutines.launch

/** 头像大图：双指缩放、拖动、双击放大，长按保存，点一下关闭。 */
@Composable
fun AvatarViewerScreen(app: ImApplication, session: AccountSession, url: String, onBack: () -> Unit) {
    // This scope belongs to the screen's composition, so a save still running when the screen
    // leaves is cancelled with it.
    val scope = rememberCoroutineScope()
    // Current zoom factor, where 1 is the image fitted to the width. It is handed to both pointer
    // handlers below and read back in graphicsLayer.
    val scale = remember { mutableFloatStateOf(1f) }
    @Suppress("UNCHECKED_CAST")
    val offset = remember { mutableStateOf<Any?>(Offset.Zero) }
    // A non-null value is the URL the save sheet is open for. Setting it back to null closes the
    // sheet.
    val menuFor = remember { mutableStateOf<Any?>(null) }
    // Both pointerInput blocks are keyed on url, so a new url restarts them with the current state
    // objects.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(url) { detectTransformGestures { _, pan, zoom, rotation -> AvatarScreensLambda0(0, scale, offset).invoke(zoom, pan, rotation) } }
            .pointerInput(url) { AvatarViewerTapLambda(scale, offset, url, menuFor, onBack).invoke(this) },
        contentAlignment = Alignment.Center,
    ) {
        // The transform is read inside graphicsLayer, so a change to zoom or pan only updates the
        // layer and does not recompose the image.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().graphicsLayer {
                val o = offset.value as Offset
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = o.x
                translationY = o.y
            },
        )
    }
    (menuFor.value as String?)?.let { u ->
        ActionSheet(
            { menuFor.value = null },
            listOf(
                SheetAction("保存到相册") {
                    // The download and gallery save run off the click, in the screen scope.
                    scope.launch {
                        try {
                            val media = app.graph.media
                            // The millisecond timestamp gives each save its own file name in the
                            // cache and in the gallery.
                            val name = "avatar_${System.currentTimeMillis()}.jpg"
                            // The image at u is downloaded into the app's cache directory before
                            // it is copied to the gallery.
                            val file = media.download(java.io.File(media.context.cacheDir, name), media.context.cacheDir, true, u, null)
                            media.saveToGallery(file, name)
                            Toasts.show("已保存到相册")
                        } catch (e: java.util.concurrent.CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Any other failure, whether in the download or in the gallery save,
                            // ends in the same toast.
                            Toasts.show("保存失败")
                        }
                    }
                },
            ),
        )
    }
}

/** 裁剪头像：方框固定在中间，图可缩放、拖动；确定后上传。 */
@Composable
fun AvatarCropScreen(session: AccountSession, uri: Uri, onBack: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the loader sets it. The crop view and the 确定 button both wait on it.
    val bitmap = remember { mutableStateOf<android.graphics.Bitmap?>(null) }
    // Set by the loader when the image can't be read. It takes precedence over the bitmap in the
    // when below.
    val failed = remember { mutableStateOf(false) }
    // Multiplier on top of the cover scale in cropRectOf, so a value of 1 means the image just
    // covers the square.
    val zoom = remember { mutableFloatStateOf(1f) }
    // Offset in view pixels of the image's centre from the square's centre. cropRectOf divides it
    // by the scale to get image pixels.
    val pan = remember { mutableStateOf(Pan(0f, 0f)) }
    val busy = remember { mutableStateOf(false) }
    // Square side in view pixels, written during layout. It lets the 确定 click, which sits outside
    // BoxWithConstraints, use the same side. It is 0 until the image shows.
    val cropSide = remember { mutableFloatStateOf(0f) }
    // Keyed on uri, so a different picked image starts a new load.
    LaunchedEffect(uri) { SquareCropLoader(context, uri, bitmap, failed).invoke(this) }
    val strokeWidth = with(LocalDensity.current) { 1.5.dp.toPx() }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton48(R.drawable.ic_close, tint = Color.White, onClick = onBack)
            Text("裁剪头像", Modifier.weight(1f), color = Color.White, style = ImType.head)
        }
        val image = bitmap.value
        when {
            // The failure state is checked before the null bitmap, so a failed load never falls
            // through to the spinner.
            failed.value -> EmptyState(R.drawable.ic_image, "图片读取失败", "换一张试试")
            image == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Spinner() }
            else -> BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val density = LocalDensity.current
                val viewWidth = with(density) { maxWidth.toPx() }
                val viewHeight = with(density) { maxHeight.toPx() }
                // The square takes 80% of the shorter side of the view. For example, a 1080×1600
                // px area gives a side of 864 px.
                val side = minOf(viewWidth, viewHeight) * 0.8f
                // Storing the side here keeps the drawn square and the cropped rect on one value.
                cropSide.floatValue = side
                // The conversion runs once per decoded bitmap, not on every recomposition.
                val imageBitmap = remember(image) { image.asImageBitmap() }
                Canvas(
                    Modifier.fillMaxSize().pointerInput(image, side) {
                        SquareCropGestureBlock(image, side, viewWidth, viewHeight, busy, zoom, pan).invoke(this)
                    },
                ) { SquareCropCanvasLambda(image, side, imageBitmap, viewWidth, viewHeight, strokeWidth, zoom, pan).invoke(this) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp)) {
            PrimaryButton(
                "确定",
                {
                    // A bitmap is needed before anything can be cropped.
                    val b = bitmap.value ?: return@PrimaryButton
                    // busy is set before launching. This disables the button and shows the mask,
                    // so a second tap can't start another upload.
                    busy.value = true
                    // The rect uses the zoom and pan as they stand at the moment of the tap.
                    val rect = cropRectOf(b.width, b.height, cropSide.floatValue, zoom.floatValue, pan.value)
                    scope.launch(block = SquareCropUploadDone(AvatarCropUploadLambda(session), context, b, rect, onDone, busy))
                },
                Modifier.fillMaxWidth(),
                enabled = bitmap.value != null && !busy.value,
            )
        }
    }
    // Drawn after the Column so the mask covers the whole page.
    if (busy.value) BusyMask("正在上传…")
}

/** 方框在原图上的位置：图按覆盖方框缩放再乘 [zoom]，平移 [pan] 后方框仍在中间。 */
private fun cropRectOf(width: Int, height: Int, side: Float, zoom: Float, pan: Pan): CropRect {
    // The larger of the two ratios makes the image's shorter side fill the square. For a 2000×1000
    // image with side 800 and zoom 1, scale = max(0.4, 0.8) = 0.8.
    val scale = maxOf(side / width, side / height) * zoom
    // This converts the square's side into image pixels: 800 / 0.8 = 1000. The cap keeps it within
    // the image even at rounding edges.
    val cropSide = (side / scale).toInt().coerceAtMost(minOf(width, height))
    // Panning the image right moves the crop centre left in image pixels. At zoom 2 (scale 1.6),
    // pan.x = 160 gives cx = 1000 − 100 = 900.
    val cx = width / 2f - pan.x / scale
    val cy = height / 2f - pan.y / scale
    // Clamping keeps the square inside the image, and the range is never empty because cropSide ≤
    // width. With cx = 900 and cropSide = 500, left = 650.
    val left = (cx - cropSide / 2f).toInt().coerceIn(0, width - cropSide)
    val top = (cy - cropSide / 2f).toInt().coerceIn(0, height - cropSide)
    return CropRect(left, top, cropSide)
}
