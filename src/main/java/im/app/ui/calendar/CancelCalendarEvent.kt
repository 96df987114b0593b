/*
 * Cancels a calendar event through the account session and reflects the outcome in three
 * caller-owned Compose states plus a toast. Every exit path, including coroutine cancellation,
 * clears busy.
 */
package im.app.ui.calendar

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import java.util.concurrent.CancellationException
import kotlin.text.isBlank

/**
 * 取消日程：弹窗里「确定」按钮点击后执行。请求期间 card 切到只读(leaving)；
 * 成功时关闭弹窗并提示，失败时恢复 leaving 并按错误码提示。
 * 无论结果如何，最后都复位 [busy]。
 */
suspend fun cancelCalendarEvent(
    account: AccountSession,
    eventId: Long,
    busy: MutableState<Boolean>,
    showCancelDialog: MutableState<Boolean>,
    leaving: MutableState<Boolean>,
) {
    try {
        // Set before the request so the card is read-only while it runs; on success it stays true.
        leaving.value = true
        account.calendar.cancel(eventId)
        showCancelDialog.value = false
        Toasts.show("日程已取消")
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of falling into the generic
        // Exception branch below, which would show a network toast.
        throw e
    } catch (e: ApiException) {
        showCancelDialog.value = false
        leaving.value = false
        // 错误码 10000 不弹提示
        if (e.code != 10000) {
            val detail = e.detail
            val message = when (e.code) {
                10000 -> "日程已取消或你已不在其中"
                10001 -> "只有组织者能修改日程"
                10002 -> "有参与人已离职或不能邀请"
                // A non-blank detail is appended; for example, detail "X" gives "填写的内容有误：X".
                1000 -> if (detail.isBlank()) "填写的内容有误" else "填写的内容有误：$detail"
                1004 -> "操作太频繁，请稍后再试"
                0 -> "网络不可用，请稍后再试"
                else -> "操作失败，请稍后再试（${e.code}）"
            }
            Toasts.show(message)
        }
    } catch (e: Exception) {
        // Unlike the ApiException branch, this leaves the cancel dialog open.
        leaving.value = false
        Toasts.show("网络不可用，请稍后再试")
    } finally {
        busy.value = false
    }
}
