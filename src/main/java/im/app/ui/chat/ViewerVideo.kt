/*
 * One video page of the full-screen viewer. playViewerVideo runs while the page is active and
 * publishes the player and its progress into the states held here; the picture is drawn on a
 * TextureView, the thumbnail covers it until the first frame, and a control bar with play/pause,
 * times and a seek bar shows while controls.visible. hideControlsAfterDelay hides it again.
 */
package im.app.ui.chat

import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import coil3.compose.AsyncImage
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.media.AttachmentImage
import im.app.ui.components.ImIcon
import im.app.ui.components.Spinner
import im.app.ui.theme.ImType
import im.core.presentation.OrgTree
import im.core.presentation.ViewerImage
import java.io.File

@Composable
fun ViewerVideo(app: ImApplication, session: AccountSession, image: ViewerImage, active: Boolean, controls: VideoControls) {
    val context = LocalContext.current
    val videoFailed = remember(image) { mutableStateOf(false) }
    val buffering = remember(image) { mutableStateOf(false) }
    val firstFrame = remember(image) { mutableStateOf(false) }
    val gone = remember(image) { mutableStateOf(false) }
    val playing = remember(image) { mutableStateOf(false) }
    val ended = remember(image) { mutableStateOf(false) }
    val durationMs = remember(image) { mutableLongStateOf(image.video?.durationMs ?: 0L) }
    val positionMs = remember(image) { mutableLongStateOf(0L) }
    val videoSize = remember(image) { mutableStateOf<VideoSize?>(null) }
    val resigned = remember(image) { mutableStateOf(false) }
    val resignAttempt = remember(image) { mutableIntStateOf(0) }
    val player = remember(image) { mutableStateOf<ExoPlayer?>(null) }
    val seekFraction = remember(image) { mutableStateOf<Float?>(null) }
    // A local copy plays directly; a video that was never uploaded has nothing to stream.
    val file = remember(image) { image.localPath.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf { it.isFile } }
    val playable = file != null || image.url.isNotEmpty()
    // Leaving the page cancels the run, which releases the player; a re-signed retry starts a new run.
    LaunchedEffect(image, active, resignAttempt.intValue) {
        playViewerVideo(
            active, playable, file, image, session, context, app, videoFailed, buffering, firstFrame, gone,
            playing, controls, ended, durationMs, positionMs, videoSize, resigned, resignAttempt, player, seekFraction,
        )
    }
    LaunchedEffect(controls.visible, playing.value, seekFraction.value, controls.`touchedAt$delegate`.longValue) {
        hideControlsAfterDelay(controls, playing, seekFraction)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val p = player.value
        val size = videoSize.value
        if (p != null) {
            val ratio = if (size != null && size.width > 0 && size.height > 0) size.width * size.pixelWidthHeightRatio / size.height else null
            AndroidView(
                factory = { TextureView(it) },
                modifier = if (ratio != null) Modifier.fillMaxWidth().aspectRatio(ratio) else Modifier.fillMaxSize(),
                update = { p.setVideoTextureView(it) },
            )
        }
        if (!firstFrame.value && image.thumbUrl.isNotEmpty()) {
            AsyncImage(AttachmentImage(image.thumbUrl, false), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        when {
            gone.value -> Text("文件已过期或已被清理", color = Color.White, style = ImType.body)
            videoFailed.value -> Text("加载失败", color = Color.White, style = ImType.body)
            buffering.value || (!firstFrame.value && active && playable) -> Spinner(24.dp, Color.White.copy(alpha = 0.7f))
        }
        if (controls.visible && !gone.value && !videoFailed.value) {
            ControlBar(
                playing.value,
                positionMs.longValue,
                durationMs.longValue,
                {
                    val pl = player.value
                    if (pl != null) {
                        if (pl.isPlaying) pl.pause() else {
                            // An ended video starts again from the beginning.
                            if (ended.value) pl.seekTo(0L)
                            pl.play()
                        }
                    }
                    controls.touch()
                },
                { fraction ->
                    seekFraction.value = fraction
                    positionMs.longValue = (fraction * durationMs.longValue).toLong()
                    controls.touch()
                },
                { fraction ->
                    // The seek ends: the player jumps there, and a seek away from the end clears ended.
                    seekFraction.value = null
                    val position = (fraction * durationMs.longValue).toLong()
                    positionMs.longValue = position
                    player.value?.seekTo(position)
                    if (ended.value) ended.value = false
                    controls.touch()
                },
                Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/** Play/pause, the elapsed time, the seek bar and the total time along the bottom of a video page. */
@Composable
fun ControlBar(
    playing: Boolean,
    positionMs: Long,
    durationMs: Long,
    onToggle: () -> Unit,
    onSeek: (Float) -> Unit,
    onSeekEnd: (Float) -> Unit,
    modifier: Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.35f))
            .navigationBarsPadding()
            .pointerInput(Unit) { awaitControlBarGestures() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.clickable(onClick = onToggle)) {
            ImIcon(if (playing) R.drawable.ic_pause else R.drawable.ic_play_arrow, Color.White, 28.dp)
        }
        Spacer(Modifier.width(8.dp))
        Text(OrgTree.clock(positionMs), color = Color.White, style = ImType.meta)
        Spacer(Modifier.width(8.dp))
        val progress = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
        SeekBar(progress, onSeek, onSeekEnd, Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        Text(OrgTree.clock(durationMs), color = Color.White, style = ImType.meta)
    }
}

/** A thin track with the played part filled; touching or dragging it seeks. */
@Composable
fun SeekBar(progress: Float, onSeek: (Float) -> Unit, onSeekEnd: (Float) -> Unit, modifier: Modifier) {
    val width = remember { mutableFloatStateOf(0f) }
    Box(
        modifier
            .height(24.dp)
            .onSizeChanged { ViewerVideoLambda11(width, 0)(it) }
            .pointerInput(onSeek, onSeekEnd) { awaitSeekGestures(onSeek, onSeekEnd, width) },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.fillMaxWidth().height(3.dp).drawBehind { ViewerVideoLambda12(progress, 0)(this) })
    }
}

/** A finished copy of the video kept or downloaded on this device, or null. */
internal fun loadVideoFile(app: ImApplication, image: ViewerImage): File? = app.graph.media.localCopy(image.url)
