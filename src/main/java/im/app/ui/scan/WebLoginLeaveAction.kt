package im.app.ui.scan

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.data.network.AppApi
import kotlinx.coroutines.launch

// 离开（返回）统一入口：确认进行中不响应；已扫码 + 没确认 + 没在确认 + 没发过取消 才静默取消。
// [gate.gone] 先封死 -> 迟到的 scan 回包不再改 UI。
internal class WebLoginLeaveAction(
    private val busy: MutableState<Boolean>,
    private val gate: ScanLeaveGate,
    private val onBack: () -> Unit,
    private val session: AccountSession,
    private val api: AppApi,
    private val appId: Long,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        if (!busy.value) {
            gate.gone = true
            if (gate.scanned && !gate.confirmed && !gate.confirming && !gate.cancelSent) {
                gate.cancelSent = true
                session.scope.launch { webLoginSendCancel(api, appId, code) }
            }
            onBack()
        }
    }
}
