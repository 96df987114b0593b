package im.app.ui.drive

import androidx.compose.runtime.MutableState

import im.app.AccountSession

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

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
    suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
        DriveScreensKt.`_access$DriveFolderScreen$load`(
            account, nodeId, st, onBack, sortState, refreshingState, false, continuation,
        )
    }
}
