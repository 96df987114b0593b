package im.app.ui.scan

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.data.network.AppApi
import im.data.network.WebLoginInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 扫码解析放在 session 作用域的主线程上跑，不随页面取消。
private fun launchWebLoginScan(
    session: AccountSession,
    appId: Long,
    gate: ScanLeaveGate,
    api: AppApi,
    code: String,
    appName: MutableState<String?>,
    apiError: MutableState<String?>,
    loginInfo: MutableState<WebLoginInfo?>,
) {
    session.scope.launch(Dispatchers.Main) { runWebLoginScan(session, appId, gate, api, code, appName, apiError, loginInfo) }
}
