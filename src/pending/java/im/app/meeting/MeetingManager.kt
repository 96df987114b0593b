/*
 * Holds the meeting screen's state as one nullable Ui snapshot in a StateFlow and runs server
 * calls on the given scope. The flag helpers build functions that return an updated Ui copy for
 * one user. Async work captures epoch before launching and applies its result only if epoch has
 * not changed meanwhile. Coroutine cancellation is always rethrown, and other failures are logged
 * or passed to onOpError.
 */
package im.app.meeting

import im.core.model.ImLog
import im.core.presentation.ActiveSpeaker
import im.core.presentation.MeetingRules
import im.core.presentation.MeetingScreenShare.Stage
import im.core.protocol.ServerMeeting
import im.data.network.AppApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MeetingManager(
    private val api: AppApi,
    private val engine: MeetingEngine,
    private val scope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher
) {

    /** A render slot: a user's stream and whether it floats. */
    data class ViewSlot(
        val userId: Long, val stream: MeetingEngine.Stream, val float: Boolean
    )

    data class Ui(
        val selfId: Long,
        val meetingId: Long,
        val meeting: ServerMeeting,
        val phase: Phase,
        val muted: Boolean,
        val cameraOn: Boolean,
        val frontCamera: Boolean,
        val speaker: Boolean,
        val audioOn: Set<Long>,
        val videoOn: Set<Long>,
        val subOn: Set<Long>,
        val speaking: Set<Long>,
        val activeSpeaker: ActiveSpeaker?,
        val pinned: Long?,
        val speakerView: Boolean,
        val reconnecting: Boolean,
        val bannerHidden: Boolean,
        val handling: Set<Long>,
        val shareStage: Stage
    ) {
        val isHost: Boolean get() = meeting.hostId == selfId
        /** The effective focal participant for layouts: pin → speaker → first peer. */
        val presenter: Long? get() {
            val tiles = tiles
            // A pin counts only while that user is still in tiles, so a pinned user who left falls
            // through to the speaker rule.
            pinned?.takeIf { it in tiles }?.let { return it }
            // Fallbacks: the active speaker if rendered, else the first peer, else self when
            // alone; null only when tiles is empty.
            return activeSpeaker?.userId?.takeIf { it in tiles }
                ?: tiles.firstOrNull { it != selfId }
                ?: tiles.firstOrNull()
        }
        /** Whoever is presenting their screen (null when nobody else is). */
        val sharer: Long? get() = meeting.sharingUserId.takeIf { it > 0L && it != selfId }
        /** Participants to render, in [MeetingRules.ordered] order. */
        val tiles: List<Long> get() = MeetingRules.ordered(meeting, selfId).map { it.userId }
    }

    // Ui updates for a user's media flags: [on] adds the user to the set, otherwise removes them.
    private fun videoFlag(on: Boolean): (Ui, Long) -> Ui = { ui, uid ->
        ui.copy(videoOn = if (on) ui.videoOn + uid else ui.videoOn - uid)
    }

    private fun subFlag(on: Boolean): (Ui, Long) -> Ui = { ui, uid ->
        ui.copy(subOn = if (on) ui.subOn + uid else ui.subOn - uid)
    }

    private fun audioFlag(on: Boolean): (Ui, Long) -> Ui = { ui, uid ->
        ui.copy(audioOn = if (on) ui.audioOn + uid else ui.audioOn - uid)
    }

    /**
     * Null means no meeting is shown, and end() then does nothing.
     */
    private val _ui = MutableStateFlow<Ui?>(null)
    val ui: StateFlow<Ui?> = _ui.asStateFlow()

    /** Captured by async work; results are only applied while it is unchanged. */
    private var epoch = 0

    /**
     * Fire-and-forget: a failure is only logged and never touches ui or epoch.
     */
    fun cancelRemote(meetingId: Long) {
        scope.launch {
            try {
                api.cancelJoinRequest(meetingId)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the coroutine instead of being
                // logged as a failure.
                throw e
            } catch (e: Exception) {
                ImLog.w("MeetingManager", "cancel join request $meetingId failed", e)
            }
        }
    }

    fun end() {
        val ui = _ui.value ?: return
        // Snapshot of epoch; if it moves before the call returns, neither exit nor onOpError runs.
        val my = epoch
        scope.launch {
            try {
                api.end(ui.meetingId)
                if (my == epoch) exit(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (my == epoch) onOpError(e)
            }
        }
    }

}
