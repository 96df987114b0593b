/*
 * Saves the edited event, updating it when eventId is positive and otherwise creating it with the
 * view model's client event ID. On success the draft becomes the saved original and the event ID
 * is reported. On failure a toast is shown, and saving is cleared either way.
 */
package im.app.ui.calendar

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.CalendarInput
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal class SubmitCoroutine(
    private val eventId: Long,
    private val account: AccountSession,
    private val input: CalendarInput,
    private val model: CalendarEditViewModel,
    private val onSaved: (Long) -> Unit,
    private val onGone: () -> Unit,
) : (suspend () -> Unit) {
    override suspend fun invoke() {
        try {
            val saved = if (eventId > 0) account.calendar.update(eventId, input)
            else account.calendar.create(input, model.clientEventId)
            model.original = model.draft
            onSaved(saved.eventId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            val d = e.detail
            val msg = when (e.code) {
                0 -> "网络不可用，请稍后再试"
                1000 -> if (d.isNotBlank()) "填写的内容有误：$d" else "填写的内容有误"
                1004 -> "操作太频繁，请稍后再试"
                10000 -> "日程已取消或你已不在其中"
                10001 -> "只有组织者能修改日程"
                10002 -> "有参与人已离职或不能邀请"
                else -> "操作失败，请稍后再试（${e.code}）"
            }
            Toasts.show(msg)
            // Code 10000 closes the screen through onGone. Code 10002 refreshes the organisation
            // in the account scope, which outlives this coroutine, and ignores any failure of that
            // refresh.
            when (e.code) {
                10000 -> onGone()
                10002 -> account.scope.launch { runCatching { account.org.refresh() } }
            }
        } catch (_: Exception) {
            Toasts.show("网络不可用，请稍后再试")
        } finally {
            model.saving = false
        }
    }
}
