/*
 * Waits for a scan to finish and starts the migration scan for a scanned code, unless the code
 * names another account. Every outcome clears the active request, and only a started scan sets
 * flowShown.
 */
package im.app.ui.migrate

import androidx.compose.runtime.MutableState
import im.app.migrate.MigrateController
import im.app.ui.components.Toasts
import im.app.ui.container.ScanRequest
import im.app.ui.container.ScanResult
import im.core.sync.migrate.MigrateCode
import im.app.migrate.parse

internal suspend fun handleScanRequest(
    scan: ScanRequest,
    account: MigrateController.LocalAccount,
    controller: MigrateController,
    active: MutableState<ScanRequest?>,
    flowShown: MutableState<Boolean>,
) {
    val syncCode: MigrateCode?
    val code: ScanResult? = scan.result.await()
    when (code) {
        is ScanResult.Code -> {
            syncCode = parse(code.text)
            // If the text doesn't parse as a MigrateCode, the uid check is skipped and the raw
            // text still goes to startScan.
            if (syncCode != null) {
                // A code from another account cannot be used to migrate this one.
                if (syncCode.uid != account.uid) {
                    // On a uid mismatch the code shows a warning, drops the request and returns
                    // before startScan or flowShown run.
                    Toasts.show("请在两台设备上登录同一个账号")
                    active.value = null
                    return
                }
                controller.startScan(
                    rawCode = code.text,
                    expected = null
                )
            } else {
                controller.startScan(
                    rawCode = code.text,
                    expected = null
                )
            }
            active.value = null
            flowShown.value = true

        }
        // Without camera permission the user is told to allow it in system settings, and the flow
        // isn't shown.
        ScanResult.PermissionDenied -> {
            Toasts.show("扫码需要相机权限，请在系统设置里允许后再试")
            active.value = null
        }
        ScanResult.Cancelled, null -> active.value = null
    }
}
