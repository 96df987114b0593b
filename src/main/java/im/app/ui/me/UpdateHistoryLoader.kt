/*
 * Fetches the update history, first clearing both states so that a reload starts with a null list
 * and no failure; any thrown error other than cancellation is logged and only sets the failed flag,
 * leaving the list null.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.update.AppUpdater
import im.app.update.fetchHistory
import im.core.model.ImLog
import kotlin.coroutines.cancellation.CancellationException

/** Loads the update history; a failed load flags the screen as failed instead of showing a list. */
suspend fun loadUpdateHistory(
    failedState: MutableState<Boolean>,
    listState: MutableState<List<*>?>,
    updater: AppUpdater,
) {
    failedState.value = false
    listState.value = null
    val list = runCatching { updater.fetchHistory() }
        .onFailure {
            if (it is CancellationException) throw it
            ImLog.sink.log('W', "UpdateHistory", "load failed: ${it.message}", null)
        }
        .getOrNull()
    if (list == null) {
        failedState.value = true
    } else {
        listState.value = list
    }
}
