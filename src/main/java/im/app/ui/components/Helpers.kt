@file:JvmMultifileClass
@file:JvmName("ComponentsKt")

package im.app.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import im.app.ui.theme.LocalImColors
import im.core.model.ImLog
import kotlinx.coroutines.CancellationException

/**
 * Runs one write to the server; a failure other than cancellation is logged and reported as
 * true, so the caller can show its toast.
 */
suspend fun writeFailed(block: suspend () -> Unit): Boolean = try {
    block()
    false
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    ImLog.w("Write", "write failed", e)
    true
}

/** Wall-clock time that recomposes the caller at each minute boundary (MinuteClock). */
@Composable
fun rememberMinuteNow(): Long = MinuteClock.ticks.collectAsState().value

/** Drops a repeat of the same action (by key) within a short time, e.g. a double tap on a picker. */
class RepeatGuard(private val windowMs: Long) {
    private val last = HashMap<String, Long>()

    @Synchronized
    fun allow(now: Long, key: String): Boolean {
        val prev = last[key]
        if (prev != null && now - prev in 0 until windowMs) return false
        last[key] = now
        return true
    }
}

/** The app-wide guard for opening pickers and other one-shot screens. */
val guard = RepeatGuard(800L)

/** Runs [action] unless the same [key] ran a moment ago. */
fun once(key: String, action: () -> Unit) {
    if (guard.allow(SystemClock.elapsedRealtime(), key)) action()
}

/**
 * A gate for saving into shared storage: before Android 10 it asks for the storage permission
 * first and runs the action once granted; later versions run it at once.
 */
@Composable
fun rememberStorageGate(): (() -> Unit) -> Unit {
    val context = LocalContext.current
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = pending.value
        pending.value = null
        if (granted) action?.invoke() else Toasts.show("需要存储权限才能保存")
    }
    return remember(context, launcher) {
        { action ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            ) {
                action()
            } else {
                pending.value = action
                launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }
}

/**
 * Shows [content] in its own full-screen window above everything (FullScreenWindowEffect); back
 * runs [onBack].
 */
@Composable
fun FullScreenWindow(onBack: () -> Unit, lightStatusBars: Boolean = !LocalImColors.current.dark, color: Int = 0, content: @Composable () -> Unit) {
    val view = LocalView.current
    val parent = rememberCompositionContext()
    val state = remember { mutableStateOf(content) }
    state.value = content
    val back = remember { mutableStateOf(onBack) }
    back.value = onBack
    DisposableEffect(view, color, lightStatusBars) {
        FullScreenWindowEffect(view, color, parent, state, back, lightStatusBars).invoke(this)
    }
}

/** A dashed rounded outline (4dp dashes, 3dp gaps), as on "add" tiles and info buttons. */
fun Modifier.dashedBorder(color: Color, radius: Dp, width: Dp = androidx.compose.ui.unit.Dp(1f)): Modifier =
    drawBehind { ComponentsLambda30(color.value.toLong(), radius.value, width.value).invoke(this) }

/** The QR code of [text], black on white, [size] square. */
@Composable
fun QrCode(text: String, size: Dp, modifier: Modifier? = null) {
    val px = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(1)
    val bitmap = remember(text, px) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, mapOf(EncodeHintType.MARGIN to 1))
        val pixels = IntArray(px * px) { i -> if (matrix[i % px, i / px]) Color.Black.toArgb() else Color.White.toArgb() }
        android.graphics.Bitmap.createBitmap(pixels, px, px, android.graphics.Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    Image(bitmap, text, (modifier ?: Modifier).size(size))
}

/** Symbols drawn by RoundIconBadge. */
enum class Glyph(@androidx.annotation.DrawableRes val icon: Int) {
    FriendAdd(com.jk.im.R.drawable.ic_person_add),
    Groups(com.jk.im.R.drawable.ic_groups),
    Chat(com.jk.im.R.drawable.ic_chat),
    Location(com.jk.im.R.drawable.ic_location_on),
    OrgChart(com.jk.im.R.drawable.ic_account_tree),
}

/** A [glyph] in [tint] on a rounded square of [bg]. */
@Composable
fun RoundIconBadge(glyph: Glyph, tint: Color, bg: Color, size: Dp = androidx.compose.ui.unit.Dp(40f)) {
    Box(Modifier.size(size).clip(avatarTileShape(size)).background(bg), contentAlignment = Alignment.Center) {
        ImIcon(glyph.icon, tint, size * 0.56f)
    }
}

private fun avatarTileShape(size: Dp) = RoundedCornerShape(size * 0.1f)
