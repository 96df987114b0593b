package im.app.ui.pclogin

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import java.util.concurrent.CancellationException

/**
 * Sends one phone-mute change to the server; mine is this tap's number, compared with muteSeq so
 * that only the newest tap reconciles the switch. The finally block decrements mutePending on
 * every exit, cancellation included, so each call expects one increment made before it starts. On
 * failure the switch takes the account's phoneMute value and a toast is picked by API code; errors
 * that are not ApiException count as network failures.
 */
internal suspend fun applyPhoneMute(
    account: AccountSession,
    want: Boolean,
    mine: Int,
    muteSeq: MutableState<Int>,
    mute: MutableState<Boolean>,
    mutePending: MutableState<Int>,
) {
    try {
        account.pcLogin.setPhoneMute(want)
    } catch (e: CancellationException) {
        throw e // stay silent.
    } catch (e: Exception) {
        ImLog.w("PcLogin", "set phone mute failed: ${e.message}")
        if (mine == muteSeq.value) { // newest tap errored: adopt truth.
            mute.value = account.pcLogin.phoneMute.value
            Toasts.show(
                when ((e as? ApiException)?.code) {
                    1004 -> "操作太频繁，请稍后再试"
                    null -> "网络不可用，请稍后再试"
                    else -> "设置失败，请稍后再试"
                },
            )
        }
    } finally {
        // Release this call's pending slot however it ended.
        mutePending.value = mutePending.value - 1
    }
}
