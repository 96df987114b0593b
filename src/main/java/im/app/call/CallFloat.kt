/*
 * Draws a small draggable call window inside the app while a call is minimized. CallFloatInApp
 * reads the call state, the minimized flag and the showing flow from session.callFloat, and draws
 * only when the call is minimized, showing is false, the state exists and the call has not ended.
 * It wraps CallFloatCard in FloatInApp, which places and drags the card and opens CallActivity on
 * tap. CallFloatCard chooses FloatVideo or FloatVoice. FloatVideo gives CallManager two views
 * through floatLocal and floatRemote, calls applyVideo, and takes the views back on dispose.
 */
package im.app.call

import android.content.Intent
import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import com.tencent.rtmp.ui.TXCloudVideoView
import im.app.AccountSession
import im.app.ui.components.ImIcon
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.ui.theme.unscaled
import im.core.presentation.CardUi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * 通话浮窗：
 * [CallFloatInApp]：通话被最小化、系统浮窗未显示且通话未结束时，画应用内浮窗；点击回到通话界面。
 * [FloatInApp]：可拖动的浮窗容器。
 * [CallFloatCard]：浮窗内容——视频框 [FloatVideo] 或语音小卡 [FloatVoice]。
 */

// 浮窗与容器左右边缘的距离
val FLOAT_MARGIN = 12.dp
// 浮窗与容器上下边缘的距离
val FLOAT_TOP = 48.dp
// 浮窗初始位置的上边距
val FLOAT_FIRST_TOP = 120.dp
// 给阴影留出的内边距
val FLOAT_SHADOW_PAD = 6.dp

/** 浮窗卡片内容：有视频画面可显示时画视频框，否则画语音小卡。 */
@Composable
fun CallFloatCard(m: CallManager, u: CallManager.Ui) {
    // 已接通且对方开着视频时显示远端画面
    val portrait = u.remoteVideo && u.phase == CallManager.Phase.CONNECTED
    // Video needs a one-to-one video call that is neither incoming nor ended, plus something to
    // show. For example, a connected call with remote video and the local camera off still shows
    // video, using the remote view. An outgoing ringing call with the camera off falls back to the
    // voice card.
    val showVideo = !u.group && u.video && u.phase != CallManager.Phase.INCOMING &&
        u.phase != CallManager.Phase.ENDED && (portrait || !u.cameraOff)
    // The padding sits outside the child's shadow, so the shadow has space around the card.
    Box(Modifier.padding(FLOAT_SHADOW_PAD)) {
        if (showVideo) {
            FloatVideo(m, portrait)
        } else {
            FloatVoice(u)
        }
    }
}

@Composable
fun CallFloatInApp(session: AccountSession) {
    val m = session.calls
    val u = m.state.collectAsStateWithLifecycle().value
    val min by m.minimized.collectAsStateWithLifecycle()
    // While this flow reports true, the in-app window is not drawn, so the two windows do not show
    // at once.
    val showing by session.callFloat.overlay.showing
        .collectAsStateWithLifecycle()
    if (!min || showing || u == null || u.phase == CallManager.Phase.ENDED) return
    val context = LocalContext.current
    // Tapping starts CallActivity from the composition's context.
    FloatInApp(onTap = { context.startActivity(Intent(context, CallActivity::class.java)) }) {
        CallFloatCard(m, u)
    }
}

/** 应用内浮窗：铺满容器，内容可在边距内拖动，点击触发 [onTap]。 */
@Composable
fun FloatInApp(onTap: () -> Unit, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val margin = with(density) { FLOAT_MARGIN.toPx() }
        val top = with(density) { FLOAT_TOP.toPx() }
        val areaWidth = with(density) { maxWidth.toPx() }
        val areaHeight = with(density) { maxHeight.toPx() }
        // Stays zero until the first measure; the drag clamp reads it, so the card's own size is
        // included in the limits.
        var cardSize by remember { mutableStateOf(IntSize.Zero) }
        // The starting point is computed once, at the left margin and FLOAT_FIRST_TOP. A later
        // change to the area size does not move it.
        val offset = remember {
            Animatable(Offset(margin, with(density) { FLOAT_FIRST_TOP.toPx() }), Offset.VectorConverter)
        }
        Box(
            Modifier
                .offset { IntOffset(offset.value.x.roundToInt(), offset.value.y.roundToInt()) }
                .onSizeChanged { cardSize = it }
                .pointerInput(areaWidth, areaHeight) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        // 拖动范围限制在边距以内
                        val maxX = (areaWidth - margin - cardSize.width).coerceAtLeast(margin)
                        // coerceAtLeast keeps each maximum at or above its minimum, so coerceIn
                        // never gets an empty range when the card is larger than the area. For
                        // example, at 3x density an area 1080 px wide, a 36 px margin and a 324 px
                        // card give maxX = 1080 - 36 - 324 = 720.
                        val maxY = (areaHeight - top - cardSize.height).coerceAtLeast(top)
                        // The drag delta is added to the current value, so each event moves the
                        // card from where it last snapped.
                        val next = offset.value + drag
                        scope.launch {
                            // snapTo suspends, so it runs in the remembered scope. It jumps to the
                            // clamped point without animating.
                            offset.snapTo(Offset(next.x.coerceIn(margin, maxX), next.y.coerceIn(top, maxY)))
                        }
                    }
                }
                .pointerInput(onTap) { detectTapGestures { onTap() } }
        ) {
            content()
        }
    }
}

/** 视频浮窗：显示远端画面或本地画面。 */
@Composable
fun FloatVideo(m: CallManager, portrait: Boolean) {
    val ctx = LocalContext.current
    // These views are remembered, so each AndroidView factory returns the same instance across
    // recompositions.
    val local = remember { TXCloudVideoView(ctx) }
    val remote = remember { TXCloudVideoView(ctx) }
    // 把浮窗的两个画面交给 CallManager 渲染
    DisposableEffect(Unit) {
        m.floatLocal = local
        m.floatRemote = remote
        m.applyVideo()
        onDispose {
            // Views are cleared only if the manager still holds this composable's remote view. A
            // newer FloatVideo that has already registered its own views is left alone.
            if (m.floatRemote === remote) {
                m.floatLocal = null
                m.floatRemote = null
                m.applyVideo()
            }
        }
    }
    val sh = RoundedCornerShape(8.dp)
    Box(
        Modifier.size(96.dp, 168.dp)
            .shadow(6.dp, sh)
            .clip(sh)
            .background(Color(0xFF26261F))
    ) {
        // When remote video is on screen, the remote view is shown; otherwise the local preview is
        // shown.
        if (portrait) {
            AndroidView(factory = { remote }, modifier = Modifier.fillMaxSize())
        } else {
            AndroidView(factory = { local }, modifier = Modifier.fillMaxSize())
        }
    }
}

/** 语音浮窗：小卡，图标与状态文字（接通后为通话时长）。 */
@Composable
fun FloatVoice(u: CallManager.Ui) {
    // Holds the current clock value. Each update recomposes the duration text.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val connectedAt = u.connectedAt
    // 接通后每秒刷新一次计时
    LaunchedEffect(connectedAt) {
        while (u.phase == CallManager.Phase.CONNECTED) {
            now.longValue = SystemClock.elapsedRealtime()
            delay(1000)
        }
    }
    val sh = RoundedCornerShape(12.dp)
    Column(
        Modifier.size(76.dp, 84.dp)
            .shadow(6.dp, sh)
            .clip(sh)
            .background(LocalImColors.current.surface),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ImIcon(if (u.video) R.drawable.ic_videocam else R.drawable.ic_call, LocalImColors.current.ink, 28.dp)
        Text(
            // 按 Phase 的声明顺序取文字
            text = when (u.phase.ordinal) {
                0, 1 -> "等待接听"
                2 -> "待接听"
                3, 4 -> "连接中"
                5 -> CardUi.duration(now.longValue - connectedAt)
                // When a hint is present, it replaces the default end text.
                6 -> (u.hint ?: "通话结束")
                else -> throw NoWhenBranchMatchedException()
            },
            modifier = Modifier.padding(top = 6.dp),
            color = LocalImColors.current.text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = ImType.caption.unscaled(),
        )
    }
}
