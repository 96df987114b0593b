/*
 * Makes one join attempt for chat cid's live location share and turns each failure into feedback
 * for the user: a logged toast with the API code's text, a busyAsk hand-off, or a fixed toast for
 * location and other errors.
 */
package im.app.locshare

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi
import java.util.concurrent.CancellationException

/**
 * Joins the live location share of chat [cid], telling the user about failures, and always clears
 * [busy] when done.
 */
suspend fun locationShareStarterRun(locManager: LocationShareManager, cid: Long,
                                    replace: Boolean, busyAsk: MutableState<Long?>,
                                    busy: MutableState<Boolean>) {
    try {
        try {
            locManager.join(cid, replace)
        } catch (e: CancellationException) {
            // Rethrown ahead of the catch-all Exception branch so that cancellation still stops
            // the coroutine, while the outer finally still clears busy.
            throw e
        } catch (e: ApiException) {
            ImLog.sink.log('W', "LocationShare", "join failed (${e.code})", e)
            // 16002 without replace: hand the chat to the UI so it can ask before replacing
            if (e.code == 16002 && !replace) busyAsk.value = cid
            else Toasts.show(CardUi.text(e.code))
        } catch (e: LocationShareManager.LocateFailed) {
            Toasts.show("暂时无法获取你的位置，请稍后再试")
        } catch (e: Exception) {
            // Any other failure is logged and reported with a fixed message that carries no API
            // code.
            ImLog.sink.log('W', "LocationShare", "join failed", e)
            Toasts.show("网络不可用，请稍后再试")
        }
    } finally {
        busy.value = false
    }
}
