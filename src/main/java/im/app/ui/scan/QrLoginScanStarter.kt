/*
 * Starts the scan request in the session scope on the main dispatcher; when a device was already
 * supplied as pushed, no scan request is sent.
 */
package im.app.ui.scan

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.data.network.AuthApi
import im.data.network.QrLoginDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun startScan(
    pushed: QrLoginDevice?,
    session: AccountSession,
    api: AuthApi,
    code: String,
    gate: ScanLeaveGate,
    error: MutableState<String?>,
    device: MutableState<QrLoginDevice?>,
) {
    if (pushed != null) return
    session.scope.launch(Dispatchers.Main) { scanLogin(api, code, gate, error, session, device) }
}
