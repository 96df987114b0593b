/*
 * Submits the signup form with the ticket, the trimmed name and an optional password, then turns
 * any failure into a message. Some error codes send the user back to login through onExit. All
 * other failures keep the user here with errorState set, and busyState is reset on every path.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState

import im.app.AppGraph
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.OrgTree
import im.core.presentation.SignupOutcome

import java.io.IOException
import java.util.concurrent.CancellationException

internal suspend fun submitSignup(
    graph: AppGraph,
    ticket: String,
    onExit: (String?) -> Unit,
    nameState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        // An empty password is sent as null. The name is trimmed but may end up empty.
        graph.signup(ticket, nameState.value.trim(), passwordState.value.takeIf { it.isNotEmpty() })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val code = (e as? ApiException)?.code
        // 既无错误码又非网络错误：回复无法解析，记录并检查客户端是否过旧
        if (code == null && e !is IOException) {
            ImLog.sink.log('W', "Signup", "unreadable signup reply", e)
            graph.updater.checkIfStale(0L)
        }
        val message = OrgTree.error(code, e is IOException)
        // Only these three codes choose BACK_TO_LOGIN; any other code, or a null code, stays on
        // this step.
        val outcome = if (code == 2015 || code == 2019 || code == 2018) {
            SignupOutcome.BACK_TO_LOGIN
        } else {
            SignupOutcome.STAY
        }
        when (outcome) {
            // 这些错误码下票据已不可用，退回登录页
            SignupOutcome.BACK_TO_LOGIN -> onExit(message)
            SignupOutcome.STAY -> errorState.value = message
        }
    } finally {
        busyState.value = false
    }
}
