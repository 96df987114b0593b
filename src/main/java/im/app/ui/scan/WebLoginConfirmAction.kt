package im.app.ui.scan

import androidx.compose.runtime.MutableState
import im.data.network.AppApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 确认登录：清掉上次的错误、置 busy 后派发 runWebLoginConfirm；busy 期间重复点击忽略。
internal class WebLoginConfirmAction(
    private val gate: ScanLeaveGate,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val retryable: MutableState<Boolean>,
    private val api: AppApi,
    private val appId: Long,
    private val code: String,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (!busy.value) {
            error.value = null
            retryable.value = false
            busy.value = true
            gate.confirming = true
            scope.launch { runWebLoginConfirm(api, appId, code, gate, onBack, error, retryable, busy) }
        }
    }
}
