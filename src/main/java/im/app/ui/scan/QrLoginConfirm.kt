/*
 * Confirms a scanned QR login: on success it marks the gate confirmed, shows a toast and goes
 * back; on failure it sets an error message and a retry flag.
 */
package im.app.ui.scan

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.data.network.AuthApi
import im.data.network.QrLoginDevice
import java.util.concurrent.CancellationException

internal suspend fun confirmLogin(
    api: AuthApi,
    code: String,
    gate: ScanLeaveGate,
    onBack: () -> Unit,
    errorText: (Int) -> String,
    device: MutableState<QrLoginDevice?>,
    autoLogin: MutableState<Boolean>,
    error: MutableState<String?>,
    retryable: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        // A null device counts as not web, so auto login is then requested whenever the user
        // enabled it.
        val isWeb = device.value?.deviceType == "web"
        api.confirmLoginQr(code, autoLogin.value && !isWeb)
        gate.confirmed = true
        Toasts.show(if (isWeb) "已在网页上登录" else "已在电脑上登录")
        onBack()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        ImLog.sink.log('W', "QrLogin", "confirm login qr failed", exception)
        error.value = when (exception) {
            is ApiException -> errorText(exception.code)
            else -> "网络不可用，登录没有成功"
        }
        // Only non-API failures, such as network errors, are marked retryable.
        retryable.value = exception !is ApiException
    } finally {
        // Runs on every outcome, cancellation included, so the button works again and a later
        // leave can still cancel the code unless confirmed was set.
        busy.value = false
        gate.confirming = false
    }
}
