/*
 * Wraps the viewfinder's photo and video-start actions as function objects, so the UI can hand
 * them out as plain callbacks. CaptureAction forwards its fields to capture unchanged.
 * ViewfinderAction makes a unique timestamped MP4 in the camera directory and starts a CameraX
 * recording with duration and size caps. It then stores the Recording in shared state, which
 * StopRecordingAction later closes.
 */
package im.app.ui.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock

import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.video.AudioConfig
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

import im.app.ImApplication
import im.app.media.MediaFiles
import im.app.ui.components.Toasts
import im.core.model.ImLog

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope

// 拍照：交给 capture 处理
internal class CaptureAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val capturing: MutableState<Boolean>,
    private val blink: Animatable<Float, AnimationVector1D>,
    private val controller: LifecycleCameraController,
    private val watermark: WatermarkState,
    private val onShot: (File) -> Unit,
    private val disposed: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        capture(scope, context, capturing, blink, controller, watermark, onShot, disposed)
    }
}

// 开始录像：拍照或录像进行中时忽略
internal class ViewfinderAction(
    private val context: Context,
    private val capturing: MutableState<Boolean>,
    private val recording: MutableState<Recording?>,
    private val controller: LifecycleCameraController,
    private val onShot: (File) -> Unit,
    private val scope: MutableState<Boolean>,
    private val flashKey: MutableLongState,
    private val shootKey: MutableLongState
) : () -> Unit {
    override fun invoke() {
        // A second start is ignored while a photo or a recording is in progress. recording.value
        // is set only on success, so a failed start leaves it null and a later tap can retry.
        if (capturing.value || recording.value != null) return
        val context1 = context.applicationContext
        val graph = (context1 as ImApplication).graph
        // Locale.ROOT keeps the timestamp's digits independent of the device locale.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date())
        val out = MediaFiles.uniqueFile(graph.media.cameraDir, "VID_$stamp.mp4")
        // Without RECORD_AUDIO the recording still starts, with audio turned off through
        // AudioConfig.
        val audioRef = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (!audioRef) {
            Toasts.show("没有麦克风权限，录到的视频没有声音")
        }
        val options =
            FileOutputOptions.Builder(out).setDurationLimitMillis(60_500L).setFileSizeLimit(99_614_720L).build()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        @Suppress("UNCHECKED_CAST")
        val onRecording = CameraCaptureConsumer(out, onShot, recording, scope, 0) as Consumer<VideoRecordEvent>
        // On success, flashKey gets the current uptime and shootKey is reset to 0.
        runCatching { controller.startRecording(options, AudioConfig.create(audioRef), mainExecutor, onRecording) }.onSuccess { recording.value = it; flashKey.longValue = SystemClock.uptimeMillis(); shootKey.longValue = 0L }.onFailure {
            ImLog.sink.log('W', "CameraCapture", "start recording rejected", it)

            // The output file is deleted when the start is rejected, so the failed attempt leaves
            // no file behind.
            out.delete()
            Toasts.show("相机还没准备好，请稍候再拍")
        }
    }
}
