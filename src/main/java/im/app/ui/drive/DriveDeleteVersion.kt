/*
 * Deletes one version and bumps reload so the list is loaded again. Unlike restore, it shows no
 * toast and does not call notifyChanged.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableIntState
import im.app.AccountSession
import im.core.protocol.DriveVersion
import im.data.network.AppApi
import java.util.concurrent.CancellationException

/** Delete version [v]; bump [reload] on success, report on failure. */
suspend fun driveDeleteVersion(
    account: AccountSession,
    nodeId: Long,
    v: DriveVersion,
    reload: MutableIntState,
) {
    try {
        (account.drive.api as AppApi).deleteVersion(nodeId, v.versionId)
        // Not reached if deleteVersion throws, so a failed delete leaves the list as it is.
        reload.intValue++
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        driveFail(e, "delete version")
    }
}
