package im.app.ui.drive

import androidx.compose.runtime.MutableState

import im.app.AccountSession

import kotlinx.coroutines.CoroutineScope

/** First load of a drive folder when the screen enters composition. */
fun driveFolderInitialLoad(
    account: AccountSession,
    nodeId: Long,
    st: FolderState,
    onBack: Function0<*>,
    sortState: MutableState<*>,
    refreshingState: MutableState<*>,
): suspend CoroutineScope.() -> Unit = {
    @Suppress("UNCHECKED_CAST")
    account.load(
        nodeId, st, onBack as () -> Unit, sortState as MutableState<DriveSort>, refreshingState as MutableState<Boolean>, false,
    )
}
