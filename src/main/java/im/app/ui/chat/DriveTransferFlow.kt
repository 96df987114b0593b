/*
 * Turns the auth state into a flow of transfer rows, which is a single empty list when not logged
 * in or when there is no drive.
 */
package im.app.ui.chat

import im.app.AppGraph
import im.core.model.DriveTransfer
import im.core.sync.drive.DriveTransferProgress
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<List<DriveTransferRowState>>.emitDriveTransfers(state: AppGraph.AuthState) {
    val drive = (state as? AppGraph.AuthState.LoggedIn)?.account?.drive ?: run {
        emitAll(flowOf(emptyList<DriveTransferRowState>()))
        return
    }
    // Emits again whenever the tasks or the progress change; a task with no progress entry gets a
    // null latestProgress.
    emitAll(
        combine(
            drive.transfers.tasks,
            drive.transfers.progress,
        ) { tasks, progress ->
            tasks.map { task ->
                DriveTransferRowState(task = task, latestProgress = progress[task.taskId])
            }
        },
    )
}

/** One transfer row: the task and its latest progress, if any. */
data class DriveTransferRowState(val task: DriveTransfer, val latestProgress: DriveTransferProgress?)
