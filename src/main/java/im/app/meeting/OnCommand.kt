/*
 * Routes a server command either to a pending join request or to the joined meeting's state. When
 * the request belongs to the same meeting and the command maps to an outcome, the command is used
 * up there. Otherwise it goes to the current state, but only if that state is for the same meeting
 * and not LOST. From there it ends the session, mutes, stops the share, shows a notice or starts a
 * refresh.
 */
package im.app.meeting

import im.app.ui.components.Toasts
import im.core.presentation.MeetingRequestOutcome
import im.core.presentation.MeetingScreenShare
import im.core.protocol.MeetingCommandPayload
import kotlinx.coroutines.launch

/**
 * Server says something about this meeting.
 *
 * - While a join **request** for this meeting is pending, `admitted`, `join_denied` and
 *   `ended` answer it.
 * - Otherwise the command is applied to the joined meeting's **state**.
 */
fun MeetingManager.onCommand(p: MeetingCommandPayload) {
    val req = _request.value
    if (req != null && req.meetingId == p.meetingId) {
        // A denial carries the host's id when the host did it; without one it timed out.
        val outcome = when (p.command) {
            "admitted" -> MeetingRequestOutcome.ADMITTED
            "join_denied" -> if (p.by > 0) MeetingRequestOutcome.DENIED else MeetingRequestOutcome.TIMEOUT
            "ended" -> MeetingRequestOutcome.ENDED
            else -> null
        }
        if (outcome != null) {
            // Only applied while the request is still WAITING.
            if (req.outcome == MeetingRequestOutcome.WAITING) {
                // The sender id goes into ended, so a timed-out denial stores a value of zero or
                // less.
                _request.value = req.copy(outcome = outcome, by = p.by)
            }
            // Returns even when the request is no longer WAITING, so a command that answers a
            // request never reaches the meeting state.
            return
        }
    }

    val s = _state.value ?: return
    // Commands for another meeting, or those arriving after the meeting was LOST, are dropped.
    if (s.meetingId != p.meetingId || s.phase == MeetingManager.Phase.LOST) return

    // Commands not listed here, including unknown ones, are ignored.
    when (p.command) {
        "ended" -> exit(
            if (p.by > 0) "主持人已结束会议" else "会议已结束",
        )
        "removed" -> exit("你已被主持人移出会议")
        "replaced" -> exit("你已加入另一场会议")
        // Mute the local audio, record it in the state and drop ourselves from the speakers.
        "mute" -> {
            engine.cloud?.muteLocalAudio(true)
            // Only selfId is removed from speaking, and the other speakers stay.
            _state.value = s.copy(muted = true, speaking = s.speaking - selfId)
            Toasts.show("主持人已将你静音")
        }
        "unmute_all" -> {
            // Nobody is unmuted automatically; the user is only told they may open the mic.
            Toasts.show("主持人已解除全员静音，你可以打开麦克风了")
        }
        "stop_share" -> {
            // No share in progress means no change and no toast.
            if (s.shareStage != MeetingScreenShare.Stage.IDLE) {
                endShareLocally()
                Toasts.show("主持人已停止你的共享")
            }
        }
        // Someone is waiting in the lobby; only the host reacts.
        "join_request" -> if (s.isHost) {
            _state.value = s.copy(waiting = true)
            // The earlier refetch is cancelled before a new one starts, so two are never left
            // running from here, and the new job gets the epoch current at launch.
            refetch?.cancel()
            val my = epoch
            refetch = scope.launch { onCommandRefresh(this@onCommand, my) }
        }
    }
}
