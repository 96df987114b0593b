package im.app.ui.pclogin

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.LoginSession
import im.core.model.VerifyOp
import im.core.presentation.VerifyAborted
import im.core.presentation.VerifyFlow
import java.util.concurrent.CancellationException

/**
 * Removes a PC session behind a verification step: run receives the RemoveDevice op and a lambda
 * that logs out with the token it supplies. After success a toast is shown and onBack is called.
 * An aborted verification ends silently, cancellation is rethrown, and other failures are logged
 * and shown as a toast picked by API code. busy is reset to false on every exit path.
 */
internal suspend fun removePcSession(
    verify: VerifyFlow,
    target: LoginSession,
    account: AccountSession,
    busy: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    try {
        verify.run(VerifyOp.RemoveDevice(target.sessionId)) {
                token ->
            logoutPc(account, target, token)
        }
        Toasts.show("已退出 Windows 西克兔")
        onBack()
    } catch (e: CancellationException) {
        throw e
    } catch (e: VerifyAborted) {
        // verification aborted: no toast.
    } catch (e: Exception) {
        ImLog.w("PcLogin", "remove pc session failed: ${e.message}")
        Toasts.show(
            when ((e as? ApiException)?.code) {
                1004 -> "操作太频繁，请稍后再试"
                null -> "网络不可用，请稍后再试"
                else -> "下线失败，请稍后再试"
            },
        )
    } finally {
        busy.value = false
    }
}
