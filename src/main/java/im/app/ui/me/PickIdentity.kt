/*
 * Switches the graph to the row's userId in a new coroutine. Failures are logged with that id and
 * shown through FileHash.switchError, and busy(false) runs on success, failure or cancellation.
 */
package im.app.ui.me

import im.app.AppGraph
import im.core.model.ImLog
import im.app.ui.components.Toasts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 切换到 row 对应的身份；失败记日志并提示，结束后解除忙碌态
internal fun CoroutineScope.pickIdentity(
    graph: AppGraph,
    row: IdentityRow,
    busy: (Boolean) -> Unit,
) {
    launch {
        try {
            graph.switchIdentity(row.userId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "Identity", "switch to ${row.userId} failed: ${e.message}", null)
            Toasts.show(switchError(e))
        } finally {
            busy(false)
        }
    }
}
