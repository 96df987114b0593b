/*
 * Sends the scan request for a QR login code and reconciles the result with whether the user has
 * already left the screen.
 */
package im.app.ui.scan

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.ApiException
import im.core.model.ImLog
import im.data.network.AuthApi
import im.data.network.QrLoginDevice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal suspend fun scanLogin(
    api: AuthApi,
    code: String,
    gate: ScanLeaveGate,
    error: MutableState<String?>,
    account: AccountSession,
    device: MutableState<QrLoginDevice?>,
) {
    // Cancellation is rethrown so that coroutine cancellation still propagates; other failures are
    // logged, and an error is shown only while the screen is present.
    val result = try {
        api.scanLoginQr(code)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        ImLog.sink.log('W', "QrLogin", "scan login qr failed", exception)
        if (!gate.gone) {
            // Known ApiException codes each get their own message, other codes a generic retry
            // text, and non-API errors a network message.
            error.value = when (exception) {
                is ApiException -> when (exception.code) {
                    2012 -> "二维码已过期，请在电脑上刷新后重新扫描"
                    2013 -> "这个二维码已被其他人扫描，请在电脑上刷新"
                    2026 -> "你所在的企业关闭了网页版登录"
                    else -> "登录没有成功，请重试"
                }
                else -> "网络不可用，请检查网络后重新扫描"
            }
        }
        return
    }
    gate.scanned = true
    // If the user left before the scan finished, the leave action saw scanned as false and sent
    // nothing, so the cancel is sent here once and the result is dropped.
    if (gate.gone && !gate.confirmed && !gate.confirming && !gate.cancelSent) {
        gate.cancelSent = true
        account.scope.launch { sendCancel(api, code) }
        return
    }
    if (!gate.gone) device.value = result
}
