/*
 * Polls the auto-release clock while a dictation is active. It also publishes the current time to
 * Compose state and passes any outcome from tick to finishHoldToDictate.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import im.app.media.AudioRecorder
import im.core.presentation.HoldToTalk
import kotlinx.coroutines.delay

/**
 * While holding, re-evaluates the auto-release clock against the wall clock every 200 ms, so it
 * can fire even when no pointer event arrives. Stops as soon as the phase is back to Idle.
 */
internal suspend fun holdToDictateTimer(
    talk: HoldToTalk,
    phase: MutableState<HoldToTalk.Phase>,
    now: MutableLongState,
    recorder: AudioRecorder,
    vm: AssistantViewModel,
) {
    while (phase.value != HoldToTalk.Phase.IDLE) {
        // Stored before tick so the UI and the clock check use the same timestamp.
        now.longValue = System.currentTimeMillis()
        talk.tick(now.longValue)?.let { outcome ->
            finishHoldToDictate(talk, recorder, vm, phase, outcome)
        }
        // The loop condition is checked again after each wait, so the polling ends within one
        // interval of the phase returning to Idle.
        delay(200)
    }
}
