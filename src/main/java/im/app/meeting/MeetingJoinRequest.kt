/*
 * Sends an admit or deny action and applies the returned meeting with a mark taken before the
 * call. Two known API error codes get their own toasts, and all other errors go to onOpError.
 */
package im.app.meeting

import im.app.ui.components.Toasts
import im.core.model.ApiException

import java.util.concurrent.CancellationException

/** Admits or denies a join request; afterwards the user is removed from `handling`. */
internal suspend fun MeetingManager.handleJoinRequest(ui: MeetingManager.Ui, userId: Long, admit: Boolean, my: Int) {
    // Skipped once the epoch has moved on, because the state may have been replaced since.
    fun removeHandling() {
        if (my != epoch) return
        val s = _state.value ?: return
        _state.value = s.copy(handling = s.handling - userId)
    }
    try {
        val mark = nextMark()
        val updated = api.memberAction(ui.meetingId, userId, if (admit) "admit" else "deny")
        if (my == epoch) apply(updated, mark)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (my == epoch) {
            val code = (e as? ApiException)?.code
            if (code == 13013) {
                Toasts.show("对方已取消申请或已超时")
                // Code 13013 also refreshes the meeting, while 13009 only shows a toast.
                refresh(my)
            } else if (code == 13009) {
                Toasts.show("不能同意他入会：对方不是你的好友或已离职")
            } else {
                onOpError(e)
            }
        }
    } finally {
        // This runs on success, failure and cancellation alike.
        removeHandling()
    }
}
