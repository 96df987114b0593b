/*
 * Runs a QR and barcode scan screen from the live back camera or from one picked photo, and
 * completes the request with at most one result. CameraScanner binds a preview and a frame
 * analyzer, and decode and allCodes read codes from each frame's luminance plane. The first hit
 * becomes a ScanFreeze, a still image with code centers scaled to 0..1 of the shown image, and
 * freezeScan stores it in shared state. FrozenScan then either finishes at once for a single code
 * or shows tappable markers for several codes. finishScanOverlay completes request.result only
 * once, so any later finish attempt is dropped.
 */
package im.app.ui.container

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.InvertedLuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.jk.im.R
import im.app.ui.components.FullScreenWindow
import im.app.ui.components.ImIcon
import im.app.ui.media.MediaPickRequest
import im.app.ui.media.MediaPickResult
import im.app.ui.media.MediaPicker
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.OrgTree
import im.core.presentation.ScanGeometry
import im.core.presentation.Vec
import java.util.EnumMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Marker diameter. ScanMarker also uses half of it to center each marker on its point.
 */
val MARKER = 36.dp

/** CameraX + ZXing，做成可复用容器。onScanned 在主线程回调，只回调一次。 */
@Composable
fun CameraScanner(
    formats: List<String>,
    torch: ScanTorch,
    owner: LifecycleOwner,
    onScanned: (ScanFreeze) -> Unit,
) {
    // The PreviewView, the analysis thread and the done flag are remembered, so recomposition
    // reuses them. The reader and hints are rebuilt only when formats changes.
    val context = LocalContext.current
    val previewView = remember { PreviewView(context).also { it.scaleType = PreviewView.ScaleType.FILL_CENTER } }
    val analysisExecutor = remember(owner) { Executors.newSingleThreadExecutor() }
    // Set once by the first frame that yields codes. Every later frame skips decoding, which keeps
    // onScanned to a single call.
    val done = remember { AtomicBoolean(false) }
    val hints = remember(formats) { hintsOf(formats) }
    val reader = remember(formats) { MultiFormatReader().apply { setHints(hints) } }
    // Keyed on owner, so a new lifecycle owner unbinds the old camera and binds again.
    DisposableEffect(owner) {
        var disposed = false
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(
            {
                // A failed bind is swallowed by runCatching and torch.camera stays unset.
                // unbindAll first keeps a rebind from stacking use cases on the provider.
                runCatching {
                    if (disposed) return@runCatching
                    val provider = future.get()
                    provider.unbindAll()
                    val camera = provider.bindToLifecycle(
                        owner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider },
                        ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                            .also { analysis ->
                                analysis.setAnalyzer(analysisExecutor) { proxy ->
                                    if (!done.get()) {
                                        // Frames run one at a time on the single-thread executor.
                                        // KEEP_ONLY_LATEST drops the frames that arrive while one
                                        // is still decoding.
                                        val codes = decode(reader, hints, proxy)
                                        if (!codes.isNullOrEmpty()) {
                                            val frameW = proxy.width
                                            val frameH = proxy.height
                                            // Code centers are turned by the frame rotation and
                                            // mapped through the preview's center crop to 0..1 of
                                            // the view. FrozenScan later scales it to the view.
                                            val sizeX = frameW.toFloat()
                                            val sizeY = frameH.toFloat()
                                            val rotation = proxy.imageInfo.rotationDegrees
                                            val viewW = previewView.width.toFloat()
                                            val viewH = previewView.height.toFloat()
                                            val mapped = codes.map {
                                                val c = OrgTree.center(it.points, sizeX, sizeY)
                                                ScanGeometry.Code(
                                                    it.text,
                                                    if (it.format == BarcodeFormat.QR_CODE) "qr" else "barcode",
                                                    frameToView(c.x, c.y, sizeX, sizeY, rotation, viewW, viewH),
                                                )
                                            }.distinctBy { it.text }
                                            // compareAndSet settles a race with any frame that
                                            // passed the earlier check, so only one ScanFreeze is
                                            // posted.
                                            if (done.compareAndSet(false, true)) {
                                                // onScanned and the preview snapshot run on the main
                                                // executor, as the doc comment promises.
                                                ContextCompat.getMainExecutor(context).execute {
                                                    onScanned(
                                                        ScanFreeze(
                                                            previewView.bitmap?.asImageBitmap(),
                                                            frameW,
                                                            frameH,
                                                            ArrayList(mapped),
                                                            false,
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    // Every frame is closed whether or not it was decoded. Without
                                    // this, CameraX delivers no further frames.
                                    proxy.close()
                                }
                            },
                    )
                    torch.camera = camera
                }
            },
            ContextCompat.getMainExecutor(context),
        )
        // Detaches the camera from the torch, unbinds only if the provider is ready, and stops the
        // analysis thread.
        onDispose {
            disposed = true
            torch.camera = null
            runCatching { if (future.isDone) future.get().unbindAll() }
            analysisExecutor.shutdown()
        }
    }
    AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
}

/** Maps a frame point to 0..1 of a FILL_CENTER view, turning it by the frame rotation first. */
private fun frameToView(x: Float, y: Float, w: Float, h: Float, rotation: Int, vw: Float, vh: Float): Vec {
    val turned = when (rotation) {
        90 -> Vec(h - y, x)
        180 -> Vec(w - x, h - y)
        270 -> Vec(y, w - x)
        else -> Vec(x, y)
    }
    val rw = if (rotation == 90 || rotation == 270) h else w
    val rh = if (rotation == 90 || rotation == 270) w else h
    if (vw <= 0f || vh <= 0f) return Vec(turned.x / rw, turned.y / rh)
    val scale = max(vw / rw, vh / rh)
    return Vec((turned.x * scale - (rw * scale - vw) / 2f) / vw, (turned.y * scale - (rh * scale - vh) / 2f) / vh)
}

/** 冻结的扫描画面：静态图 + 每码可点标记。 */
@Composable
fun FrozenScan(freeze: ScanFreeze, onCodeTap: (ScanGeometry.Code) -> Unit, onCancel: () -> Unit) {
    // The view size stays zero until the first layout, and markers are skipped until it is known.
    var box by remember { mutableStateOf(IntSize.Zero) }
    val codes = freeze.codes
    // With one code, markers are not clickable and there is no hint text, because ScanOverlay
    // finishes with that code on its own.
    val multi = codes.size > 1
    Box(
        modifier = Modifier.fillMaxSize().onSizeChanged { box = it },
        contentAlignment = Alignment.TopStart,
    ) {
        freeze.image?.let { image ->
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = if (freeze.fit) ContentScale.Fit else ContentScale.FillBounds,
            )
        }
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.30f)))
        if (box != IntSize.Zero) {
            val vw = box.width.toFloat()
            val vh = box.height.toFloat()
            // For gallery images (fit), the drawn image rectangle is computed. For example, a
            // 1000x2000 image in a 1080x1920 view gives scale = min(1.08, 0.96) = 0.96, a 960x1920
            // area and an origin of (60, 0). Camera freezes fill the whole view instead.
            val (origin, extent) = if (freeze.fit && freeze.imageW > 0 && freeze.imageH > 0) {
                val iw = freeze.imageW.toFloat()
                val ih = freeze.imageH.toFloat()
                val scale = minOf(vw / iw, vh / ih)
                val dw = iw * scale
                val dh = ih * scale
                Vec((vw - dw) / 2f, (vh - dh) / 2f) to Vec(dw, dh)
            } else Vec(0f, 0f) to Vec(vw, vh)
            codes.forEach { code ->
                // 标记留在画面内 6%~94% 的范围
                val x = (code.center.x * extent.x + origin.x).coerceIn(vw * 0.06f, vw * 0.94f)
                val y = (code.center.y * extent.y + origin.y).coerceIn(vh * 0.06f, vh * 0.94f)
                ScanMarker(
                    centerX = x,
                    centerY = y,
                    pulsing = multi,
                    onClick = if (multi) {{ onCodeTap(code) }} else null,
                )
            }
        }
        // Only shown with several codes, so the user can pick one or go back to the viewfinder.
        if (multi) {
            Text(
                text = "取消",
                modifier = Modifier.statusBarsPadding().padding(start = 8.dp, top = 8.dp)
                    .clip(RoundedCornerShape(8.dp)).clickable(onClick = onCancel).padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White,
                style = ImType.body,
            )
            Text(
                text = "轻触小圆点，选择要识别的码",
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 64.dp),
                color = Color.White.copy(alpha = 0.92f),
                style = ImType.caption,
            )
        }
    }
}

@Composable
internal fun ScanLine() {
    // t runs linearly from 0 to 1 over 2600 ms and then jumps back to 0, so the line sweeps top to
    // bottom again and again.
    val transition = rememberInfiniteTransition(label = "scan")
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
        label = "line",
    )
    Canvas(modifier = Modifier.fillMaxSize()) {
        // The line covers the middle 78% of the width, and its gradient fades to transparent at
        // both ends.
        val width = size.width * 0.78f
        val left = (size.width - width) / 2f
        val y = size.height * t
        drawLine(
            brush = Brush.horizontalGradient(
                colors = listOf(Color.White.copy(alpha = 0f), Color.White, Color.White.copy(alpha = 0f)),
                startX = left,
                endX = left + width,
            ),
            start = Offset(left, y),
            end = Offset(left + width, y),
            strokeWidth = 2.4f,
        )
    }
}

@Composable
private fun ScanMarker(centerX: Float, centerY: Float, pulsing: Boolean, onClick: (() -> Unit)?) {
    val appear = remember { Animatable(0f) }
    // Runs once per marker and grows it from nothing over 260 ms. appear also drives alpha, so the
    // marker fades in as it grows.
    LaunchedEffect(Unit) { appear.animateTo(1f, tween(260, easing = FastOutSlowInEasing)) }
    // Pulsing markers breathe between 1.0x and 1.12x every 700 ms, and the scale is multiplied by
    // appear.
    val pulse = if (pulsing) {
        rememberInfiniteTransition(label = "marker").animateFloat(
            initialValue = 1f,
            targetValue = 1.12f,
            animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
            label = "breathe",
        ).value
    } else {
        1f
    }
    val density = LocalDensity.current
    // The top-left offset is the center minus half the marker. At density 3, 36 dp gives 108 px,
    // so dox is 54.
    val dox = with(density) { (MARKER / 2).roundToPx() }
    Box(
        modifier = Modifier
            .offset { IntOffset(centerX.roundToInt() - dox, centerY.roundToInt() - dox) }
            .size(MARKER)
            .graphicsLayer {
                scaleX = pulse * appear.value
                scaleY = pulse * appear.value
                alpha = appear.value
            }
            .clip(CircleShape)
            .background(LocalImColors.current.accent)
            .border(2.dp, Color.White, CircleShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        ImIcon(R.drawable.ic_chevron_right, Color.White, 18.dp)
    }
}

/** 统一扫码：取图 → 探测 → 冻结 → 揭示标记；多码留待用户点。 */
@Composable
fun ScanOverlay(request: ScanRequest, canRead: Boolean = false, dismiss: () -> Unit) {
    // hasCamera starts from the current permission, and a missing permission is requested once on
    // first composition. A denial finishes the scan as PermissionDenied.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pendingUri = remember { mutableStateOf<Uri?>(null) }
    val hasCamera = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasCamera.value = granted
        if (!granted) finishScanOverlay(request, dismiss, ScanResult.PermissionDenied)
    }
    LaunchedEffect(Unit) {
        if (!hasCamera.value) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    val torch = remember { ScanTorch() }
    val freeze = remember { mutableStateOf<ScanFreeze?>(null) }
    // 返回：已定格则回到取景，否则取消扫码
    val onBack = remember<() -> Unit>(request, dismiss) {
        {
            if (freeze.value != null) {
                freeze.value = null
            } else {
                finishScanOverlay(request, dismiss, null)
            }
        }
    }
    // 只有一个码时直接吐出
    LaunchedEffect(freeze.value) {
        val only = freeze.value?.codes?.singleOrNull() ?: return@LaunchedEffect
        finishScanOverlay(request, dismiss, ScanResult.Code(only.text, only.format))
    }
    val openAlbum = remember { mutableStateOf(false) }
    val owner = LocalLifecycleOwner.current

    // While the picker is open the whole camera window leaves composition. That disposes
    // CameraScanner and unbinds the camera.
    if (!openAlbum.value) {
        FullScreenWindow(onBack) {
            Box(Modifier.fillMaxSize()) {
                val frozen = freeze.value
                if (frozen != null) {
                    FrozenScan(
                        frozen,
                        onCodeTap = { code -> finishScanOverlay(request, dismiss, ScanResult.Code(code.text, code.format)) },
                        onCancel = { freeze.value = null },
                    )
                } else {
                    if (hasCamera.value) {
                        CameraScanner(request.types, torch, owner) { found ->
                            freezeScan(request, context, torch, freeze, found)
                        }
                    }
                    // pendingUri keeps the sweep line visible while a picked photo is being
                    // decoded, even without camera permission.
                    if (hasCamera.value || pendingUri.value != null) {
                        ScanLine()
                    }
                    if (canRead) {
                        Text(
                            text = "相册",
                            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 64.dp)
                                .clickable { openAlbum.value = true },
                            color = Color.White,
                            style = ImType.body,
                        )
                    }
                }
            }
        }
    }

    // 相册：选一张图，在后台解码，有码则定格
    if (openAlbum.value) {
        // Only the first picked URI is used. Decoding runs on the IO dispatcher, and freezeScan is
        // called back on the composition scope.
        val onPicked = remember {
            { picked: MediaPickResult? ->
                openAlbum.value = false
                val uri = picked?.uris?.firstOrNull()
                if (uri != null) {
                    pendingUri.value = uri
                    scope.launch {
                        val found = withContext(Dispatchers.IO) { detectImage(context, uri, request.types) }
                        pendingUri.value = null
                        if (found != null) freezeScan(request, context, torch, freeze, found)
                    }
                }
            }
        }
        MediaPicker(MediaPickRequest(1, camera = false), onPicked)
    }
}

/** 只收第一枚结果，随后关闭。 */
internal
fun finishScanOverlay(request: ScanRequest, onFinish: () -> Unit, result: ScanResult?) {
    // Once request.result is completed, later calls return early and onFinish is not called again.
    if (request.result.isCompleted) return
    request.result.complete(result)
    onFinish()
}

/** 定格检测结果：轻震一下，关灯并放开相机。已定格、已出结果或无码时不动。 */
internal
fun freezeScan(
    request: ScanRequest,
    context: Context,
    torch: ScanTorch,
    frozen: MutableState<ScanFreeze?>,
    freeze: ScanFreeze,
) {
    // Does nothing if a frame is already frozen, the request already has a result, or there are no
    // codes. This drops late camera or gallery results.
    if (frozen.value != null || request.result.isCompleted || freeze.codes.isEmpty()) return
    // Vibration failures are swallowed, so the scan still freezes. API 31+ gets the vibrator
    // through VibratorManager.
    runCatching {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        vibrator.vibrate(VibrationEffect.createOneShot(30L, VibrationEffect.DEFAULT_AMPLITUDE))
    }
    // Turns off the torch and clears its camera while the still frame is shown.
    torch.on = false
    torch.camera = null
    frozen.value = freeze
}

/** 裸解码：不试旋转。返回 null ⇒ 无码。 */
private fun allCodes(
    image: BinaryBitmap,
    reader: MultiFormatReader,
    hints: Map<DecodeHintType, Any?>,
): ArrayList<RawCode>? {
    // The reader is reset after each attempt, so state from decodeWithState does not carry over to
    // the next decode.
    val primary = try {
        reader.decodeWithState(image)
    } catch (_: ReaderException) {
        null
    } finally {
        reader.reset()
    }
    // With no single hit, only the multi-QR pass is tried. An empty result becomes null, which
    // means no code.
    if (primary == null) {
        return multiQr(image, hints).takeIf { it.isNotEmpty() }?.mapTo(ArrayList(), ::raw)
    }
    val multi = try {
        GenericMultipleBarcodeReader(reader).decodeMultiple(image, hints).toList()
    } catch (_: ReaderException) {
        emptyList()
    } finally {
        reader.reset()
    }
    // Merges the primary hit, the generic multi-reader results and the multi-QR results. The same
    // text can appear more than once, and callers drop repeats with distinctBy.
    return (listOf(primary) + multi + multiQr(image, hints)).mapTo(ArrayList(), ::raw)
}

/** 解码一帧的 Y 平面：先按原向，不中再转 90° 重试。 */
private
fun decode(reader: MultiFormatReader, hints: Map<DecodeHintType, Any?>, proxy: ImageProxy): ArrayList<RawCode>? {
    // Copies the first (luminance) plane row by row and skips stride padding. With width 640 and
    // rowStride 704, row 2 is read from offset 1408 into y[1280..1920).
    val plane = proxy.planes.firstOrNull() ?: return null
    val rowStride = plane.rowStride
    val buffer = plane.buffer
    val width = proxy.width
    val height = proxy.height
    val y = ByteArray(width * height)
    for (row in 0 until height) {
        buffer.position(row * rowStride)
        buffer.get(y, row * width, width)
    }

    val found = allCodes(BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false))), reader, hints)
    if (found != null) return found

    // Rotates 90° clockwise, and the rotated image is height pixels wide. With width 4 and height
    // 3, the pixel at row 0, col 1 goes to index 1*3+3-0-1 = 5, which is rotated row 1, col 2.
    val rotated = ByteArray(width * height)
    for (row in 0 until height) {
        for (col in 0 until width) {
            val fromIndex = row * width + col
            val toIndex = col * height + height - row - 1
            rotated[toIndex] = y[fromIndex]
        }
    }
    // 旋转后的宽高互换
    val rw = height
    val rh = width
    // Points are mapped back with x = Y and y = height-1-X. Continuing the example, (2, 1) gives
    // (1, 3-1-2) = (1, 0), which is the original column 1, row 0.
    val rety = allCodes(BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(rotated, rw, rh, 0, 0, rw, rh, false))), reader, hints) ?: return null
    // 结果点在旋转后的坐标系里，映回原帧：x = Y，y = height - 1 - X。
    return rety.mapTo(ArrayList()) { code ->
        RawCode(code.text, code.format, code.points.mapTo(ArrayList()) { point -> Vec(point.y, height - 1 - point.x) })
    }
}

/** 图库单图解码：直识 + 反色兜底，解多个再按文本去重。有码返回 [ScanFreeze]；无码 / 读不出返回 null。 */
internal
fun detectImage(context: Context, uri: Uri, formats: List<String>): ScanFreeze? {
    // The first pass reads only the bounds. The sample size then doubles until the long side is at
    // most 1600, so a 4000 px side gives sample 4 and a 1000 px decode. Any failure or null bitmap
    // returns null.
    val bitmap = runCatching {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        while (max(opts.outWidth, opts.outHeight) / sample > 1600) sample *= 2
        val sampled = BitmapFactory.Options().apply { inSampleSize = sample }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, sampled) }
    }.getOrNull() ?: return null
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    // With no requested formats, only QR is searched.
    val hints = hintsOf(formats.ifEmpty { listOf("qr") })
    val reader = MultiFormatReader()
    reader.setHints(hints)
    val luminance = RGBLuminanceSource(width, height, pixels)
    // Tries the normal luminance first, then the inverted one for light codes on dark ground. The
    // first source that yields any code returns.
    for (source in listOf(luminance, InvertedLuminanceSource(luminance))) {
        val codes = allCodes(BinaryBitmap(HybridBinarizer(source)), reader, hints) ?: continue
        val mapped = codes
            .map { code ->
                val center = OrgTree.center(code.points, width.toFloat(), height.toFloat())
                ScanGeometry.Code(
                    code.text,
                    if (code.format == BarcodeFormat.QR_CODE) "qr" else "barcode",
                    Vec(center.x / width, center.y / height),
                )
            }
            .distinctBy { it.text }
        // fit = true makes FrozenScan letterbox the image and place markers inside the drawn area.
        return ScanFreeze(bitmap.asImageBitmap(), width, height, ArrayList(mapped), true)
    }
    // Reached only when neither source found a code. The bitmap is recycled only on this path,
    // since a successful result keeps it.
    bitmap.recycle()
    return null
}

private val QR = BarcodeFormat.QR_CODE
/**
 * "qr" adds QR, and "barcode" adds six 1D formats. With neither, only QR is used, so ["barcode"]
 * alone gives no QR and turns off multiQr.
 */
private fun hintsOf(formats: List<String>): EnumMap<DecodeHintType, Any> {
    val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
    val barcodeFormats = arrayListOf<BarcodeFormat>()
    if ("qr" in formats) barcodeFormats += QR
    if ("barcode" in formats) barcodeFormats += listOf(
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
        BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.ITF,
    )
    hints[DecodeHintType.POSSIBLE_FORMATS] = barcodeFormats.ifEmpty { listOf(QR) }
    hints[DecodeHintType.TRY_HARDER] = true
    hints[DecodeHintType.CHARACTER_SET] = "UTF-8"
    return hints
}

private
/**
 * The multi-QR pass runs only when the possible formats include QR. A decode failure yields an
 * empty list.
 */
fun multiQr(image: BinaryBitmap, hints: Map<DecodeHintType, Any?>): List<Result> = if ((hints[DecodeHintType.POSSIBLE_FORMATS] as? List<*>)?.contains(QR) == true) {
    try {
        QRCodeMultiReader().decodeMultiple(image, hints).toList()
    } catch (_: ReaderException) {
        emptyList()
    }
} else {
    emptyList()
}

private
/**
 * A null point array becomes empty and null points are skipped, so every RawCode has a non-null
 * point list.
 */
fun raw(result: Result): RawCode = RawCode(result.text, result.barcodeFormat, (result.resultPoints ?: emptyArray()).filterNotNull().mapTo(ArrayList()) { Vec(it.x, it.y) })
