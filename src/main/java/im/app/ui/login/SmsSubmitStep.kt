/*
 * Submits the phone and the entered code through graph.loginSms and routes the result. A pending
 * invite goes to onInvite, and an unregistered number goes to signup when signup is open. Other
 * failures show an error and clear the code, and busyState is always reset at the end.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState

import im.app.AppGraph
import im.core.presentation.LoginMode
import im.core.model.InvitePending
import im.data.network.InvitePendingException
import im.data.network.NotRegisteredException

import java.util.concurrent.CancellationException

/**
 * 提交验证码。
 * 未注册分支在公开注册开启时进入注册步骤。
 */
internal suspend fun submitSmsCode(
    graph: AppGraph,
    phone: String,
    full: String,
    onInvite: (InvitePending?) -> Unit,
    onSignup: (String) -> Unit,
    errorState: MutableState<String?>,
    codeState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        graph.loginSms(phone, full)
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the broad Exception catch below can swallow it.
        throw e
    } catch (e: InvitePendingException) {
        // 有待处理的邀请时转到邀请界面
        onInvite(e.pending)
    } catch (e: NotRegisteredException) {
        val reg = e.pending
        if (reg != null && reg.signupOpen) {
            onSignup(reg.ticket)
        } else {
            // When signup is closed, the user stays on this step with the code cleared so they can
            // retry.
            errorState.value = "该手机号未注册"
            codeState.value = ""
        }
    } catch (e: Exception) {
        errorState.value = loginFailure(graph, e, LoginMode.SMS)
        codeState.value = ""
    } finally {
        busyState.value = false
    }
}
