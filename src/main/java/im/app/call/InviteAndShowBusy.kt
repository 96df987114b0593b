/*
 * Invites users into an existing call and shows an error toast on failure. On success it applies
 * the returned call and passes it, with the invited ids, to showBusy.
 */
package im.app.call

import im.core.protocol.ServerCall
import im.app.call.CallManager.Ui
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi
import java.util.concurrent.CancellationException

internal suspend fun CallManager.inviteAndShowBusy(ui: Ui, userIds: List<Long>, my: Int) {
    val call = try {
        api.invite(ui.callId, userIds) as ServerCall
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ImLog.w("CallManager", "invite failed", e)
        Toasts.show(CardUi.error((e as? ApiException)?.code, isMe = true))
        return
    }
    // If epoch moved on after the caller captured my, the response is discarded without being
    // applied.
    if (my != epoch) return
    apply(call, null)
    showBusy(call, userIds)
}
