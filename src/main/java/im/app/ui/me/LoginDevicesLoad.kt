/*
 * Fetches login sessions into list. On failure it shows a blocking error state when nothing is
 * cached, and only a soft toast when something is.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.model.LoginSession
import im.data.network.AuthApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** 拉取会话；本地无数据时失败标记 failed，有缓存时只轻提示。 */
suspend fun CoroutineScope.loadLoginSessions(
    failed: MutableState<Boolean>,
    auth: AuthApi,
    list: MutableState<List<LoginSession>?>,
) {
    // Cleared first so that a retry hides an earlier error.
    failed.value = false
    runCatching { auth.sessions() }
        .onSuccess { list.value = it }
        .onFailure {
            // runCatching also catches cancellation, so it is rethrown to keep coroutine
            // cancellation working.
            if (it is CancellationException) throw it
            ImLog.sink.log('W', "LoginDevices", "load failed: ${it.message}", null)
            if (list.value == null) failed.value = true
            else Toasts.show("网络不可用，请稍后再试")
        }
}
