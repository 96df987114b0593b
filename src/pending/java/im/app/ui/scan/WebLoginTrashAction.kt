package im.app.ui.scan

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import kotlinx.coroutines.launch

// 清空回收站：关掉确认框后在会话作用域里执行清空。
private class WebLoginTrashAction(
    private val confirm: MutableState<Boolean>,
    private val session: AccountSession,
    private val driveId: Long,
    private val refreshTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        confirm.value = false
        val clear: suspend () -> Unit = { session.driveTrashAll(driveId) }
        session.scope.launch {
            driveTrashScreenRun(clear, "已清空", session, refreshTick)
        }
    }
}
