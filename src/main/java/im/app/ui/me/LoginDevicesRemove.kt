/*
 * Signs a device out through VerifyFlow, which runs the removal request with its verification
 * result. Only after that succeeds does the code drop the row from list and bump attempt. Every
 * outcome, including cancellation, ends by clearing removing.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.LoginSession
import im.core.model.VerifyOp
import im.core.presentation.VerifyAborted
import im.core.presentation.VerifyFlow
import im.data.network.AuthApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** 下线设备：经 VerifyFlow(RemoveDevice) 校验，成功才本地移除行并递增 attempt，取消保留行。 */
suspend fun CoroutineScope.removeLoginDevice(
    verify: VerifyFlow,
    target: LoginSession,
    auth: AuthApi,
    list: MutableState<List<LoginSession>?>,
    attempt: MutableIntState,
    removing: MutableState<Boolean>,
) {
    try {
        verify.run(VerifyOp.RemoveDevice(target.sessionId)) { ev ->
            auth.removeSession(target.sessionId, ev)
        }
        Toasts.show("已下线")
        // A null list stays null. Otherwise only rows whose sessionId matches the target are
        // removed.
        list.value = list.value?.filterNot { it.sessionId == target.sessionId }
        attempt.intValue++
    } catch (e: CancellationException) {
        // Rethrown before the generic Exception handler so that cancellation is not reported as a
        // failure.
        throw e
    } catch (e: VerifyAborted) {
        // 校验中止：不提示
    } catch (e: Exception) {
        ImLog.sink.log('W', "LoginDevices", "remove failed: ${e.message}", null)
        Toasts.show(
            when ((e as? ApiException)?.code) {
                null -> "网络不可用，请稍后再试"
                1004 -> "操作太频繁，请稍后再试"
                else -> "下线失败，请稍后再试"
            }
        )
    } finally {
        removing.value = false
    }
}
