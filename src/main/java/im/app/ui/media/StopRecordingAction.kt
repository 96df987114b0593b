/*
 * Ends the active recording by closing the Recording held in shared state, and does nothing when
 * none is set.
 */
package im.app.ui.media

import androidx.camera.video.Recording
import androidx.compose.runtime.MutableState

// 停止录像：关闭当前录制
internal class StopRecordingAction(private val recording: MutableState<Recording?>) : (() -> Unit) {
    override fun invoke() {  recording.value?.close()  }
}
