/*
 * Updates the elapsed recording time once per frame while a recording is held, and closes the
 * recording once 60 s have passed.
 */
package im.app.ui.media

import android.os.SystemClock
import androidx.camera.video.Recording
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameMillis

/** Track the recording elapsed time once per frame; auto-stop at 60 s. */
internal suspend fun trackRecordingElapsed(
    recordingNow: Boolean,
    recording: MutableState<Recording?>,
    recordStart: MutableLongState,
    elapsed: MutableLongState,
) {
    if (!recordingNow) return
    while (recording.value != null) {
        // Suspends until the next frame, so the loop runs at the display rate.
        withFrameMillis { it }
        // For example, a start of 1000 and an uptime of 61000 give 60000 ms, which triggers the
        // stop.
        elapsed.longValue = SystemClock.uptimeMillis() - recordStart.longValue
        if (elapsed.longValue >= 60_000) {
            // The break ends the loop at once instead of waiting for the recording state to be
            // cleared.
            recording.value?.close()
            break
        }
    }
}
