/*
 * Sends one RSVP for an event and reports the result through a toast. It clears the caller's
 * pending RSVP state whether the call succeeds, fails or is cancelled.
 */
package im.app.ui.calendar

import androidx.compose.runtime.MutableIntState

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.CalendarEvent

import java.util.concurrent.CancellationException

internal suspend fun CalendarRsvpAction(
    account: AccountSession,
    event: CalendarEvent,
    rsvp: Int,
    pendingRsvp: MutableIntState,
) {
    try {
        // The success toast is shown only after the call returns without throwing.
        account.calendar.rsvp(event.eventId, rsvp)
        Toasts.show(
            when (rsvp) {
                1 -> "已接受"
                3 -> "已标记为待定"
                else -> "已拒绝"
            },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        val code = e.code
        // Code 10000 shows no toast.
        if (code != 10000) {
            val detail = e.detail
            Toasts.show(
                when (code) {
                    0 -> "网络不可用，请稍后再试"
                    // Blank detail drops the suffix. Otherwise, e.g. detail "标题" gives
                    // "填写的内容有误：标题".
                    1000 -> if (detail.isNotBlank()) "填写的内容有误：$detail" else "填写的内容有误"
                    1004 -> "操作太频繁，请稍后再试"
                    10000 -> "日程已取消或你已不在其中"
                    10001 -> "只有组织者能修改日程"
                    10002 -> "有参与人已离职或不能邀请"
                    else -> "操作失败，请稍后再试（$code）"
                },
            )
        }
    } catch (e: Exception) {
        Toasts.show("网络不可用，请稍后再试")
    } finally {
        // Setting the value to 0 on every path lets the UI leave its pending state.
        pendingRsvp.intValue = 0
    }
}
