package im.app.ui.scan

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.data.network.AppApi
import java.util.concurrent.CancellationException

// 在网页上登录：成功后标记 confirmed、提示并返回；失败时写错误文案，只有非业务（网络类）失败可重试；
// 结束时总是复位 busy 和 gate.confirming。
internal suspend fun runWebLoginConfirm(
    api: AppApi,
    appId: Long,
    code: String,
    gate: ScanLeaveGate,
    onBack: () -> Unit,
    error: MutableState<String?>,
    retryable: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        api.webLoginConfirm(appId, code)
        gate.confirmed = true
        Toasts.show("已在网页上登录")
        onBack()
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        ImLog.sink.log('W', "WebLogin", "web login confirm failed", e)
        error.value = if (e is ApiException) loginCopy(e.code, e.detail) else "网络不可用，登录没有成功"
        retryable.value = e !is ApiException
    } finally {
        busy.value = false
        gate.confirming = false
    }
}
