package im.app.ui.scan

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.ApiException
import im.core.model.ImLog
import im.data.network.AppApi
import im.data.network.WebLoginInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// 先拿应用名，再 scan 换登录信息；扫码成功时用户已离开且还没确认/取消 -> 补发一次取消，否则离开后丢弃回包。
internal suspend fun runWebLoginScan(
    session: AccountSession,
    appId: Long,
    gate: ScanLeaveGate,
    api: AppApi,
    code: String,
    appName: MutableState<String?>,
    apiError: MutableState<String?>,
    loginInfo: MutableState<WebLoginInfo?>,
) {
    // 拿不到应用名时显示空串。
    val name = try {
        session.apps.ensureVisible(appId)?.name.orEmpty()
    } catch (ae: CancellationException) {
        throw ae
    } catch (ae: Exception) {
        ""
    }
    if (!gate.gone) appName.value = name
    val info = try {
        api.webLoginScan(appId, code)
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        ImLog.sink.log('W', "WebLogin", "web login scan failed", e)
        // 离开后迟到的失败回包不再改 UI。
        if (!gate.gone) {
            apiError.value = if (e is ApiException) loginCopy(e.code, e.detail) else "网络不可用，请检查网络后重新扫描"
        }
        return
    }
    gate.scanned = true
    when {
        gate.gone && !gate.confirmed && !gate.confirming && !gate.cancelSent -> {
            // 扫码成功前用户已离开：补发一次取消。
            gate.cancelSent = true
            session.scope.launch { webLoginSendCancel(api, appId, code) }
        }
        gate.gone -> Unit
        else -> loginInfo.value = info
    }
}
