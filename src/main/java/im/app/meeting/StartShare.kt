/*
 * Asks the server for the share seat. On failure it resets the stage to IDLE and reports the
 * error. On success, while the stage is still SEATING, it applies the reply, moves the stage to
 * CONSENT, starts a 60000 ms watch and then calls askConsent. Every step after a suspension
 * rechecks `my` against manager.epoch and returns quietly if it no longer matches.
 */
package im.app.meeting

import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.presentation.MeetingScreenShare
import im.core.protocol.ServerMeeting
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Take the share seat, then ask for consent. Releases the seat if the stage is no longer
 * SEATING when the request returns. */
internal suspend fun startShare(
    manager: MeetingManager,
    ui: MeetingManager.Ui,
    my: Int,
    askConsent: () -> Unit,
) {
    val meeting: ServerMeeting
    try {
        meeting = manager.api.share(ui.meetingId, true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failure from an older epoch is dropped without touching the stage.
        if (my != manager.epoch) return
        manager.setShareStage(MeetingScreenShare.Stage.IDLE)
        if (e is ApiException && e.code == 13008) {
            // Another member is already sharing: name them from `sharing_user_id`,
            // then refresh membership.
            val who = e.data["sharing_user_id"] as Long? ?: 0L
            val name = manager.nameOf(who)
            // A blank name selects the message that names no one.
            Toasts.show(
                if (name.isBlank()) "已经有人在共享屏幕，请等对方结束后再共享"
                else "${name}正在共享，请等对方结束后再共享",
            )
            // The epoch is read fresh here, and the previous refetch job is cancelled before the
            // new one is stored, so only one refetch is pending.
            val epoch = manager.epoch
            manager.refetch?.cancel()
            manager.refetch = manager.scope.launch { manager.refetchSoon(epoch) }
        } else {
            manager.onOpError(e)
        }
        return
    }
    if (my != manager.epoch) return
    val mark = manager.nextMark()
    // seatMark is recorded before the stage check, so it is set even when the seat is released
    // right away.
    manager.seatMark = mark
    if (manager._state.value?.shareStage != MeetingScreenShare.Stage.SEATING) {
        // The stage moved on while the request was in flight: drop the seat just taken.
        manager.releaseSeat()
        return
    }
    // The reply is applied with mark 0L, not with the mark just taken.
    manager.apply(meeting, 0L)
    manager.setShareStage(MeetingScreenShare.Stage.CONSENT)
    manager.watchShare(60000L)
    askConsent()
}
