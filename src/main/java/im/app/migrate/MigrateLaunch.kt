/*
 * Runs a migration work block in a child scope and turns whatever escapes it into a state value.
 * Cancellation leaves the state untouched. An unavailable local key, or a migrate failure whose
 * reason isn't CANCEL, becomes Failed, while CANCEL returns to Idle. Any other exception is
 * wrapped as a LOCAL failure. finishRevoke runs for the session on every path.
 */
package im.app.migrate

import im.app.AccountSession
import im.app.LocalDbKeyUnavailableException
import im.core.model.ImLog
import im.core.sync.migrate.MigrateException
import im.core.sync.migrate.MigrateFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * 跑迁移 work,按异常写状态;无论哪条路径结束,都在 NonCancellable 里收尾。
 */
internal suspend fun MigrateController.runMigrateWork(
    work: suspend CoroutineScope.() -> Unit,
    session: AccountSession?,
) {
    try {
        // 隔离子作用域:任一迁移协程异常,随 coroutineScope 上抛并在此捕获。
        coroutineScope { work() }
    } catch (e: CancellationException) {
        // 外部取消:不写终态,只做收尾。
    } catch (e: LocalDbKeyUnavailableException) {
        // 本机数据暂打不开:报可重试态。
        _state.value = MigrateController.State.Failed("本机数据暂时打不开，请稍后重试")
    } catch (e: MigrateException) {
        ImLog.w("Migrate", "migration failed: ${e.reason} ${e.message}")
        // 用户主动 CANCEL 回空闲,其余失败照常报错。
        if (e.reason != im.core.sync.migrate.MigrateFailure.CANCEL) {
            _state.value = MigrateController.State.Failed(textOf(e))
        } else {
            _state.value = MigrateController.State.Idle
        }
    } catch (e: Exception) {
        ImLog.w("Migrate", "migration failed", e)
        // Unknown errors are wrapped as a LOCAL failure so textOf can build the message; a null
        // message becomes an empty string.
        _state.value = MigrateController.State.Failed(textOf(MigrateException(MigrateFailure.LOCAL, e.message ?: "", null)))
    } finally {
        // 收尾须 NonCancellable,否则在已取消的上下文里会被立刻打断。
        withContext(NonCancellable) { finishRevoke(session) }
    }
}
