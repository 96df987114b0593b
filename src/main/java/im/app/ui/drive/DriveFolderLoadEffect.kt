/*
 * Runs the folder load for this node with silent set, passing sort and refreshing state through to
 * load unchanged.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.presentation.DriveUi

internal suspend fun AccountSession.runDriveFolderLoad(
    nodeId: Long,
    st: FolderState,
    onBack: () -> Unit,
    sort: MutableState<DriveSort>,
    refreshing: MutableState<Boolean>,
) {
    load(nodeId, st, onBack, sort, refreshing, silent = true)
}
