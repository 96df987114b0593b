/*
 * Reports a tapped card button to the server and turns every outcome into at most one toast.
 */
package im.app.ui.conversations

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.Message
import im.core.presentation.CardButton
import im.core.presentation.CardUi

import java.util.concurrent.CancellationException

/** 把卡片按钮动作回传后端并 toast 结果；结束后从 pending 中移除 tag。 */
internal suspend fun sendCardAction(
    account: AccountSession,
    message: Message,
    button: CardButton,
    pending: MutableState<Set<String>>,
    tag: String,
) {
    try {
        val ack = account.cardActions.action(message.cid, message.msgSeq, button.key)
        if (ack.toast.isNotBlank()) Toasts.show(ack.toast)
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        Toasts.show(CardUi.text(e.code))
    } catch (e: Exception) {
        // All non-API errors show the text for code 0.
        Toasts.show(CardUi.text(0))
    } finally {
        // Runs on success, failure and cancellation, and removing a tag that is already gone
        // leaves the set unchanged.
        pending.value = pending.value - tag
    }
}
