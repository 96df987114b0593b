/*
 * Runs one meeting request and turns its outcome into UI effects. Success reports done(true);
 * selected API errors hand off to a confirm dialog or the request screen; other errors toast and
 * report false. busy is always cleared in finally, even on cancellation or an early return.
 */
package im.app.ui.meeting

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import im.app.AccountSession
import im.app.meeting.MeetingRequestActivity
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi

import java.util.concurrent.CancellationException

internal suspend fun runMeetingRequest(block: suspend (Boolean) -> Unit, replace: Boolean, droppedId: Long, onCode: (Int) -> Boolean, account: AccountSession, context: Context, done: State<(Boolean) -> Unit>, inOther: MutableState<Triple<Any?, Any?, Any?>?>, busy: MutableState<Boolean>) {
    try {
        try {
            block(replace)
            done.value(true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            ImLog.sink.log('W', "MeetingEntry", "meeting request failed (" + e.code + ")", e)
            // Falls back to droppedId when meeting_id is absent or not positive; for example,
            // meeting_id 0 with droppedId 42 gives 42.
            val meetingId = (e.data["meeting_id"] as Long?)?.takeIf { it > 0L } ?: droppedId
            if (e.code == 13010 && ((e.data["meeting_id"] as Long?) ?: 0L) > 0L) {
                // 已在别的会议里：记下会议 id 和本次请求，交给界面确认
                inOther.value = Triple(e.data.getValue("meeting_id"), block, onCode)
                return
            }
            if (e.code == 13014 && meetingId > 0L) {
                account.meetingBoard.requestRefresh()
                MeetingRequestActivity.open(context, meetingId, (e.data["requested_at"] as Long?) ?: 0L)
                return
            }
            // onCode returning true means the caller handled the code, so there is no drop and no
            // toast.
            if (onCode(e.code)) {
                done.value(false)
                return
            }
            if (droppedId > 0L && (e.code == 13000 || e.code == 13001)) {
                account.meetingBoard.drop(droppedId)
            }
            Toasts.show(CardUi.text(e))
            done.value(false)
        } catch (e: Exception) {
            ImLog.sink.log('W', "MeetingEntry", "meeting request failed", e)
            Toasts.show("网络不可用，请稍后再试")
            done.value(false)
        }
    } finally {
        busy.value = false
    }
}
