/*
 * Handles leaving the QR login screen: while the Boolean state holds true nothing happens;
 * otherwise it marks the gate gone, cancels a scanned but unconfirmed code at most once, then
 * calls onLeave.
 */
package im.app.ui.scan

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.data.network.AuthApi
import kotlinx.coroutines.launch

// Leaves the screen; a scanned but unconfirmed code is cancelled on the server once.
internal class QrLoginLeaveAction(
    private val state: MutableState<Boolean>,
    private val gate: ScanLeaveGate,
    private val onLeave: () -> Unit,
    private val session: AccountSession,
    private val api: AuthApi,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        if (state.value) return
        gate.gone = true
        // Setting gone first lets a scan that finishes later send the cancel itself; cancelSent
        // keeps the two paths to one request.
        if (gate.scanned && !gate.confirmed && !gate.confirming && !gate.cancelSent) {
            gate.cancelSent = true
            session.scope.launch { sendCancel(api, code) }
        }
        onLeave()
    }
}
