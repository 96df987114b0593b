/*
 * Runs as a suspend effect that compares the current share stage with the one kept in lastStage,
 * calls minimize on a STARTING-to-SHARING step, and then stores the current stage.
 */
package im.app.meeting

import androidx.compose.runtime.MutableState

import im.core.presentation.MeetingScreenShare

import kotlinx.coroutines.CoroutineScope

/** Minimizes the meeting once screen sharing moves from starting to sharing. */
class ShareStageEffect(
    private val ui: MeetingManager.Ui,
    private val minimize: () -> Unit,
    private val lastStage: MutableState<MeetingScreenShare.Stage?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val previous = lastStage.value
        val current = ui.shareStage
        // Any other transition, such as null straight to SHARING, leaves the meeting as it is.
        if (previous == MeetingScreenShare.Stage.STARTING && current == MeetingScreenShare.Stage.SHARING) {
            minimize()
        }
        lastStage.value = current
    }
}
