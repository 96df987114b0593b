/*
 * Shares the meeting to the given chats through manager.api and shows the server's summary as a
 * toast when OrgTree.summary returns one. Failures split three ways: cancellation propagates, an
 * ApiException ends the call at once, and any other exception is logged and retried. `my` is the
 * epoch the caller captured, and it decides where a server error is reported.
 */
package im.app.meeting

import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi
import im.core.presentation.OrgTree
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/** Share to chat. Retries once on a failure (same `shareId`), then gives up;
 * an [ApiException] is the server's verdict and is never retried. */
internal suspend fun shareToChat(
    manager: MeetingManager,
    ui: MeetingManager.Ui,
    shareId: String,
    cids: ArrayList<Long>,
    my: Int,
) {
    // attempt is 0, then 1. The first generic failure waits 1500 ms. The second shows a fixed
    // toast, and the loop ends after at most two calls.
    repeat(2) { attempt ->
        try {
            val r = manager.api.shareToChat(ui.meetingId, shareId, cids)
            OrgTree.summary(r)?.let { Toasts.show(it) }
            return
        } catch (e: CancellationException) {
            // This is rethrown before the generic catch, so cancelling the scope stops the retries
            // instead of counting as a failed attempt.
            throw e
        } catch (e: ApiException) {
            // If manager.epoch has changed since the caller captured `my`, onOpError is skipped
            // and only a toast built from CardUi.text of the error code appears.
            if (my == manager.epoch) manager.onOpError(e) else Toasts.show(CardUi.text(e.code))
            return
        } catch (e: Exception) {
            ImLog.sink.log(
                'W',
                "MeetingManager",
                "share to chat failed (attempt ${attempt + 1})",
                e,
            )
            if (attempt == 1) Toasts.show("网络不可用，请稍后再试") else delay(1500L)
        }
    }
}
