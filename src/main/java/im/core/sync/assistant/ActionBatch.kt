/*
 * Runs assistant actions one at a time, passes each outcome to onResult and sums up the batch as a
 * Result.
 */
package im.core.sync.assistant

import im.core.model.ApiException
import im.core.protocol.AssistantAction
import java.util.concurrent.CancellationException

/** 批量执行助手动作；遇 20003 时回调一份标为 expired 的动作并记 gone，其他异常记为 error，单个失败不中断批次 */
object ActionBatch {
    suspend fun run(
        list: ArrayList<AssistantAction>,
        exec: suspend (AssistantAction) -> Any?,
        onResult: (Any?) -> Unit
    ): Result {
        var gone = false
        var error: Exception? = null
        // Actions run in list order; any exception other than code 20003, including one thrown by
        // onResult, means onResult gets nothing for that action.
        for (a in list) {
            try {
                onResult(exec(a))
            } catch (e: CancellationException) {
                // 协程取消向上抛，不计入批次结果
                throw e
            } catch (e: Exception) {
                if (e is ApiException && e.code == 20003) {
                    // The replacement copies every field of the action except the fourth, which
                    // becomes expired.
                    onResult(
                        AssistantAction(
                            a.id,
                            a.title,
                            a.fields,
                            "expired",
                            a.result,
                            a.danger,
                            a.warn
                        )
                    )
                    gone = true
                } else {
                    // Only the last such exception is kept, because later failures overwrite
                    // earlier ones.
                    error = e
                }
            }
        }
        return Result(gone, error)
    }

    data class Result(val gone: Boolean, val error: Exception?)
}
