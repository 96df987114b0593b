/*
 * One Consumer serves two CameraX callbacks picked by classId, and its four Any? fields hold
 * different types on each path. When finishing a video they are the file, callback, recording
 * state and discard flag. When releasing they are the processor, request, texture and surface, and
 * each path casts them back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.media

import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.util.Consumer
import im.app.ui.components.Toasts
import im.core.model.ImLog
import java.io.File

/**
 * CameraX 回调：0 处理录像结束事件；其余在输入 Surface 用完后释放相关资源。
 */
class CameraCaptureConsumer(
    private val file: Any?,
    private val onRecorded: Any?,
    private val recording: Any?,
    private val externalState: Any?,
    private val classId: Int,
) : Consumer<Any> {
    
    override fun accept(value: Any) {
        when (classId) {
            0 -> {
                acceptVideo(value)
            }
            
            else -> {
                releaseInputSurface()
            }
        }
    }
    
    
    /** 录制收尾：需丢弃时删文件；正常结束且时长够时回调文件；出错时记日志、删文件并提示；过短时删文件并提示。 */
    @Suppress("UNCHECKED_CAST")
    private fun acceptVideo(event: Any) {
        val file = file as File
        val onRecorded = onRecorded as (File) -> Unit
        val recording = recording as MutableState<Any?>
        val externalState = externalState as State<Boolean>
        if (event is VideoRecordEvent.Finalize) {
            // The recording state is cleared before the branch, so every finalize outcome,
            // including a discard, leaves no active recording.
            recording.value = null
            // Nanoseconds become milliseconds: 1_500_000_000 ns gives 1500 ms, which is long
            // enough to keep a normal clip.
            val durMs = event.recordingStats.recordedDurationNanos / 1_000_000
            val errorCode = event.error
            // 这几个错误码视为正常结束
            val natural = errorCode == 0 ||
                errorCode == 2 ||
                errorCode == 9
            when {
                externalState.value ->
                    file.delete()
                
                // Example: error 0 at 800 ms falls to the too-short branch, and error 0 at 1500 ms
                // is kept if the file is non-empty. Any other non-natural code except 8 reaches
                // the failure path whatever the length, and code 8 always lands in the too-short
                // branch.
                errorCode != 8 && (!natural || durMs >= 1_000) ->
                    if (natural && file.isFile && file.length() != 0L) {
                        onRecorded(file)
                    } else {
                        ImLog.sink.log('W', "CameraCapture", "recording failed: error=$errorCode", event.cause)
                        file.delete()
                        Toasts.show("录像失败，请重试")
                    }
                
                else -> {
                    file.delete()
                    Toasts.show("录制时间太短")
                }
            }
        }
    }
    
    
    /** 输入 Surface 用完后：清除变换信息监听，释放纹理和 Surface，再检查处理器能否释放。 */
    private fun releaseInputSurface() {
        val processor = file as DefaultSurfaceProcessor
        val request = onRecorded as SurfaceRequest
        val texture = recording as SurfaceTexture
        val surface = externalState as Surface
        // The listener and its executor are cleared together under the request's lock.
        synchronized(request.mLock) {
            request.mTransformationInfoListener = null
            request.mTransformationInfoExecutor = null
        }
        texture.setOnFrameAvailableListener(null)
        texture.release()
        surface.release()
        // The count drops before checkReadyToRelease so the check no longer counts this surface.
        processor.mInputSurfaceCount--
        processor.checkReadyToRelease()
    }
}
