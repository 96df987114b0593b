package im.app.ui.scan

import im.app.AccountSession
import im.data.network.AppApi
import kotlinx.coroutines.launch

// 跳过本次登录：发一次取消。
private class WebLoginCancelAction(
    private val session: AccountSession,
    private val api: AppApi,
    private val appId: Long,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        session.scope.launch { webLoginSendCancel(api, appId, code) }
    }
}
