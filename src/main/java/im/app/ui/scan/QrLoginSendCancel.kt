/*
 * Sends the cancel request for a code; failures other than cancellation are only logged, so
 * callers never receive an error.
 */
package im.app.ui.scan

import im.core.model.ImLog
import im.data.network.AuthApi
import java.util.concurrent.CancellationException

internal suspend fun sendCancel(api: AuthApi, code: String) {
    try {
        api.cancelLoginQr(code)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        ImLog.sink.log('W', "QrLogin", "cancel login qr failed", exception)
    }
}
