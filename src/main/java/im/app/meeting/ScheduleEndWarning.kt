/*
 * Shows a one-shot end-of-meeting toast after a delay.
 */
package im.app.meeting

import im.app.ui.components.Toasts
import im.core.protocol.ServerMeeting
import kotlinx.coroutines.delay

/**
 * Waits [wait] ms, then warns that the meeting is about to end.
 *
 * Guarded by [endWarnedMeeting] so each meeting is warned only once.
 */
suspend fun MeetingManager.scheduleEndWarning(wait: Long, m: ServerMeeting) {
    delay(wait)
    // After the wait, the toast is skipped if no meeting, or a different one, is current.
    val s = _state.value ?: return
    if (s.meetingId != m.meetingId) return
    if (endWarnedMeeting == m.meetingId) return
    // The marker is set before showing, so a second scheduled call returns early.
    endWarnedMeeting = m.meetingId
    Toasts.show("会议将在 5 分钟后结束")
}
