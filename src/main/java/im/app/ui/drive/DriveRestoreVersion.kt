/*
 * Asks the server to restore one version of a node, then shows a toast, notifies the drive and
 * bumps reload so observers fetch again.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableIntState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.protocol.DriveVersion
import im.data.network.AppApi
import java.util.concurrent.CancellationException

/** Restore [v]; on success toast, notify the drive and bump [reload]. */
suspend fun driveRestoreVersion(
    account: AccountSession,
    nodeId: Long,
    v: DriveVersion,
    reload: MutableIntState,
) {
    val d = account.drive
    try {
        (d.api as AppApi).restoreVersion(nodeId, v.versionId, newReqId())
        Toasts.show("已恢复")
        // Skipped when restoreVersion throws.
        d.notifyChanged(0L); reload.intValue++
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        driveFail(e, "restore version")
    }
}
