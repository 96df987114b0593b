package im.app.ui.scan

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import kotlinx.coroutines.launch
import im.app.ui.drive.driveTrashRun
import im.app.ui.drive.newReqId
import im.core.protocol.DriveResults

// 清空回收站：关掉确认框后在会话作用域里执行清空。
private class WebLoginTrashAction(
    private val confirm: MutableState<Boolean>,
    private val session: AccountSession,
    private val driveId: Long,
    private val refreshTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        confirm.value = false
        // An empty id list purges the whole trash.
        val clear: suspend () -> DriveResults = { session.drive.api.purge(driveId, newReqId(), emptyList()) }
        session.scope.launch {
            driveTrashRun(clear, "已清空", session, refreshTick)
        }
    }
}
