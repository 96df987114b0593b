/*
 * Loads a node's change list into state. Any failure other than cancellation is reported and
 * leaves an empty list.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.protocol.DriveChange
import java.util.concurrent.CancellationException

internal suspend fun loadDriveChanges(
    account: AccountSession,
    nodeId: Long,
    changes: MutableState<List<DriveChange>>
) {
    changes.value = try {
        account.drive.api.changes(nodeId).items
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        driveFail(error, "changes")
        emptyList()
    }
}
