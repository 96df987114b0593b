/*
 * Handles one hold-to-talk gesture at a time. On press it refuses to record during a call or
 * meeting, then starts the recorder into a new file. While the same pointer stays down, it
 * switches between recording and cancel-armed as the pointer moves. The talk object and the phase
 * state are updated together so every reader sees one phase. When the finger lifts or the pointer
 * is lost, the session is released and finished unless it is already IDLE.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import im.app.AppGraph
import im.app.ImApplication
import im.app.media.AudioRecorder
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.presentation.HoldToTalk
import java.io.File
import java.util.UUID

internal suspend fun PointerInputScope.holdToTalkGestures(
    app: ImApplication,
    recorder: AudioRecorder,
    onError: () -> Unit,
    talk: HoldToTalk,
    phase: MutableState<HoldToTalk.Phase>,
    onTooShort: () -> Unit,
    onAudio: (File, Long) -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        // 通话或会议进行中时不录音。
        val account = (app.graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account
        if (account?.calls?.active == true) {
            Toasts.show("通话中无法录音")
            return@awaitEachGesture
        }
        if (account?.meetings?.active == true) {
            Toasts.show("会议中无法录音")
            return@awaitEachGesture
        }
        // 启动录音；失败时提示并结束本次手势。
        try {
            // Each take gets a random file name in the media directory, so recordings do not share
            // a file.
            val file = File(app.graph.media.mediaDir, UUID.randomUUID().toString() + ".m4a")
            recorder.start(file)
        } catch (e: Exception) {
            ImLog.sink.log('W', "HoldToTalk", "start recording failed", e)
            onError()
            return@awaitEachGesture
        }
        // The phase is set only after start succeeds, so a failed start never enters RECORDING
        // here.
        talk.phase = HoldToTalk.Phase.RECORDING
        talk.startAt = System.currentTimeMillis()
        phase.value = talk.phase
        while (true) {
            val ev = awaitPointerEvent(PointerEventPass.Main)
            val change = ev.changes.firstOrNull { it.id == down.id }
            // Stops when the tracked pointer is gone or the session was already ended elsewhere.
            if (change == null || talk.phase == HoldToTalk.Phase.IDLE) break
            // Moving up by cancelDistancePx or more arms cancel. For example, with 100 px, going
            // from y 500 to 390 gives -110, which is CANCEL_ARMED; moving back to 420 gives -80,
            // which is RECORDING again.
            talk.phase = if ((change.position.y - down.position.y) <= -talk.cancelDistancePx) HoldToTalk.Phase.CANCEL_ARMED else HoldToTalk.Phase.RECORDING
            phase.value = talk.phase
            // Consuming the change keeps other handlers from acting on the drag; a lift ends the
            // loop.
            if (change.pressed) change.consume() else break
        }
        if (talk.phase != HoldToTalk.Phase.IDLE) {
            finishHoldToTalkButton(talk, recorder, onTooShort, phase, onAudio, talk.release(System.currentTimeMillis()))
        }
    }
}
