/*
 * Runs one hold-to-dictate session per touch. It refuses to start while the assistant or a call is
 * busy, then opens the recorder on a cache file. It then follows that one pointer, mirroring the
 * HoldToTalk phase into Compose state until the finger lifts or the pointer vanishes. The timer
 * shares talk and phase with this gesture and can end the session first, which this loop detects
 * by seeing Idle.
 */
package im.app.ui.assistant

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import im.app.media.AudioRecorder
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.presentation.HoldToTalk
import java.io.File
import java.util.UUID

/**
 * Drive the hold-to-dictate state machine from the pointer-input coroutine.
 *
 * On the first down it runs the safety gates and starts the recorder; a refused gate returns
 * early, leaving the machine in Idle without touching the recorder. From there on it follows the
 * same touch and feeds [HoldToTalk]:
 *   - finger moves up past [HoldToTalk.cancelDistancePx] -> cancel-armed, otherwise recording;
 *   - on release (or when the touch disappears) the outcome is classified and finished.
 */
internal suspend fun PointerInputScope.holdToDictateGestures(
    vm: AssistantViewModel,
    recorder: AudioRecorder,
    context: Context,
    talk: HoldToTalk,
    phaseState: MutableState<HoldToTalk.Phase>,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        // Safety gates run BEFORE the recorder is touched: refusing here leaves the state
        // machine in Idle, so an early exit can never strand the mic open or the phase stuck.
        val stalls =
            when {
                vm.recognizing -> "上一段还在识别，请稍后再说"
                vm.sending || vm.running != null -> "助手正在回答，请稍后再说"
                vm.drafts.any { it.uploading } -> "附件还在上传，请稍后再说"
                vm.account.calls.active -> "通话中无法录音"
                vm.account.meetings.active -> "会议中无法录音"
                else -> null
            }
        if (stalls != null) {
            Toasts.show(stalls)
            return@awaitEachGesture
        }
        try {
            val dir = File(context.cacheDir, "dictate").apply { mkdirs() }
            // A random UUID names each take, so successive recordings never overwrite one another;
            // any exception from creating the directory or starting the recorder is logged and
            // toasted while the machine is still Idle.
            recorder.start(File(dir, "${UUID.randomUUID()}.m4a"))
        } catch (e: Exception) {
            ImLog.sink.log('W', "Assistant", "start dictation failed", e)
            Toasts.show("麦克风暂时用不了，请稍后再试")
            return@awaitEachGesture
        }
        // The phase leaves Idle only after the recorder has started, and startAt records when this
        // take began.
        talk.phase = HoldToTalk.Phase.RECORDING
        talk.startAt = System.currentTimeMillis()
        phaseState.value = talk.phase
        // Only this pointer's changes are followed, so a second finger cannot move or end the
        // session.
        val touchId = down.id
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Main)
            val change = event.changes.firstOrNull { it.id == touchId }
            // The auto-release timer can finish the talk while the pointer is still down;
            // once the phase is Idle this gesture must stop reacting.
            if (change == null || talk.phase == HoldToTalk.Phase.IDLE) break

            val dy = change.position.y - down.position.y
            // Upward movement makes dy negative. With cancelDistancePx 100, a finger 120 px above
            // its start gives dy -120 and arms cancel, while sliding back to 80 px above gives -80
            // and returns to recording.
            talk.phase = if (dy <= -talk.cancelDistancePx) HoldToTalk.Phase.CANCEL_ARMED else HoldToTalk.Phase.RECORDING
            phaseState.value = talk.phase
            // The phase is updated before pressed is checked, so the finger's position at release
            // decides which phase release() sees.
            if (!change.pressed) break
            // Consuming the change keeps other pointer handlers from acting on this touch while it
            // is held.
            change.consume()
        }
        // If Idle already, the outcome was handled elsewhere; otherwise classify the release
        // from here with the current clock time.
        if (talk.phase == HoldToTalk.Phase.IDLE) return@awaitEachGesture
        // A lifted finger and a vanished pointer both reach this point and are classified the same
        // way by release.
        val outcome = talk.release(System.currentTimeMillis())
        finishHoldToDictate(talk, recorder, vm, phaseState, outcome)
    }
}
