/*
 * Renders the viewfinder's capture control: a record-and-shoot control in video mode, or one round
 * shutter in photo mode. Both branches send taps to the shared photo action, and the video branch
 * also wires start and stop recording. All delegates are state holders owned by the caller, so the
 * actions and this composable read the same capturing, recording and elapsed values.
 */
package im.app.ui.media

import android.content.Context

import androidx.camera.view.LifecycleCameraController
import androidx.camera.video.Recording
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * 快门 / 录像按钮块：录像模式用 [RecordShutter]，拍照模式为圆形快门按钮。
 */
@Composable
internal fun ViewfinderShutterContent(
    video: Boolean,
    recordingNow: Boolean,
    scope: CoroutineScope,
    blink: Animatable<Float, AnimationVector1D>,
    context: Context,
    controller: LifecycleCameraController,
    stamp: WatermarkState,
    onShot: (File) -> Unit,
    onClip: (File) -> Unit,
    elapsedDelegate: MutableLongState,
    capturingDelegate: MutableState<Boolean>,
    disposedDelegate: MutableState<Boolean>,
    recordingDelegate: MutableState<Recording?>,
    recordStartDelegate: MutableLongState,
) {
    if (video) {
        // 录像进度：0..60 s 映射到 0..1
        val progress = elapsedDelegate.longValue.coerceIn(0L, 60000L).toFloat() / 60000L
        val capturing = capturingDelegate.value
        RecordShutter(
            recordingNow,
            progress,
            capturing,
            {
                // A photo tap in video mode uses the same action and delegates as photo mode, so
                // both modes share one capturing flag.
                takePhotoAction(
                    scope, context, capturingDelegate, blink, controller, stamp, onShot, disposedDelegate,
                )
            },
            {
                // Start receives the same record start and elapsed holders that the progress above
                // is read from.
                startRecordingAction(
                    context, capturingDelegate, recordingDelegate, controller, onClip, disposedDelegate,
                    recordStartDelegate, elapsedDelegate,
                )
            },
            { stopRecordingAction(recordingDelegate) },
        )
    } else {
        Box(
            modifier = Modifier
                .size(SHUTTER_SIZE)
                .clip(CircleShape)
                .border(4.dp, Color.White, CircleShape)
                .clickable(
                    enabled = !capturingDelegate.value,
                    onClickLabel = "拍照",
                ) {
                    takePhotoAction(
                        scope, context, capturingDelegate, blink, controller, stamp, onShot, disposedDelegate,
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(60.dp)
                    .clip(CircleShape)
                    .background(
                        if (capturingDelegate.value) Color.White.copy(alpha = 0.6f) else Color.White,
                        RectangleShape,
                    ),
            )
        }
    }
}
