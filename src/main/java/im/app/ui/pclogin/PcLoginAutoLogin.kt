package im.app.ui.pclogin

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.LoginSession
import java.util.concurrent.CancellationException

/**
 * Sends one auto-login change for a PC session; only the call whose mine still equals seq, the
 * newest tap, may update shown or auto. Success replaces shown with a copy carrying the requested
 * flag. Failure restores auto from the shown session, or sets it to !want when no session is
 * shown, then shows a toast picked by API code; errors that are not ApiException read as network
 * failures. Cancellation is rethrown before the generic catch, so it never produces a toast.
 */
internal suspend fun applyAutoLogin(
    account: AccountSession,
    session: LoginSession,
    want: Boolean,
    mine: Int,
    seq: MutableState<Int>,
    shown: MutableState<LoginSession?>,
    auto: MutableState<Boolean>,
) {
    try {
        account.pcLogin.setAutoLogin(session.sessionId, want)
        if (mine == seq.value) { // newest tap succeeded: show the requested value.
            shown.value = session.copy(autoLogin = want)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ImLog.w("PcLogin", "set auto login failed: ${e.message}")
        if (mine == seq.value) { // newest tap errored: adopt truth.
            // Example: want true with shown null gives auto false.
            auto.value = shown.value?.autoLogin ?: !want
            // Code 1000 with this detail means quick login isn't available
            // on that PC; any other 1000 means the PC is signed out.
            val err = e as? ApiException
            Toasts.show(
                when (err?.code) {
                    1000 -> if (
                        err?.detail?.trim() ==
                        "quick login unavailable"
                    ) {
                        "请在电脑上重新登录一次后再开启"
                    } else {
                        "这台电脑已经退出登录"
                    }
                    1004 -> "操作太频繁，请稍后再试"
                    null -> "网络不可用，请稍后再试"
                    else -> "设置失败，请稍后再试"
                },
            )
        }
    }
}
