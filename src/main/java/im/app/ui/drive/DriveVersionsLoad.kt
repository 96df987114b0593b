/*
 * Fills two Compose states for a versions view: first the node, then its version list, both from
 * the drive API cast to AppApi. The calls run in order, so a failed node fetch skips the versions
 * fetch.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.protocol.DriveNode
import im.core.protocol.DriveVersion
import im.data.network.AppApi
import java.util.concurrent.CancellationException

/** Load a node + its versions; on failure report it and expose an empty versions list. */
suspend fun driveVersionsLoad(
    nodeId: Long,
    nodeState: MutableState<DriveNode?>,
    itemsState: MutableState<List<DriveVersion>?>,
    account: AccountSession,
) {
    val d = account.drive
    try {
        nodeState.value = (d.api as AppApi).node(nodeId).node
        itemsState.value = (d.api as AppApi).versions(nodeId).items
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        driveFail(e, "versions")
        // A null list becomes empty so the view can stop loading. An already loaded list is kept,
        // and nodeState is left unchanged.
        itemsState.value = itemsState.value ?: emptyList()
    }
}
