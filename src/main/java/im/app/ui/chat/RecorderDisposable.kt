/*
 * Used as a DisposableEffect result: when the effect leaves composition, dispose stops recorder
 * with false.
 */
package im.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import im.app.media.AudioRecorder

internal class RecorderDisposable(
    private val recorder: AudioRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.stop(false)
    }
}
