/*
 * Polls a hold-to-talk session every 200 ms while its phase is not IDLE, publishing the current
 * time and finishing the recording when tick returns a result.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import im.app.media.AudioRecorder
import im.core.presentation.HoldToTalk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.io.File

internal suspend fun CoroutineScope.holdToTalkTicker(
    talk: HoldToTalk,
    phase: MutableState<HoldToTalk.Phase>,
    now: MutableLongState,
    recorder: AudioRecorder,
    onTooShort: () -> Unit,
    onAudio: (File, Long) -> Unit,
) {
    while (phase.value != HoldToTalk.Phase.IDLE) {
        now.longValue = System.currentTimeMillis()
        // A null tick result keeps the loop polling; a non-null one is handed to
        // finishHoldToTalkButton.
        talk.tick(now.longValue)?.let { finishHoldToTalkButton(talk, recorder, onTooShort, phase, onAudio, it) }
        delay(200L)
    }
}
