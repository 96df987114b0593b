/*
 * Runs one notification against every listener, but only after the previous dispatch job has
 * finished, so callbacks to listeners keep their order. Cancellation goes through. Any other
 * listener error is logged and the loop moves on to the next listener.
 */
package im.core.network

import im.core.network.ImConnection.Listener
import im.core.model.ImLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

class ListenerDispatch internal constructor(private val prev: Job?,
                          private val connection: ImConnection,
                          private val block: suspend (Listener) -> Unit) {
            suspend operator fun invoke() {
                // 等上一次回调跑完，保证顺序。
                prev?.join()
                // 快照一份，逐个调：单个监听者抛错不影响其他人。
                for (l in connection.listeners) {
                    try {
                        block(l)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ImLog.sink.log('E', "ImConnection", "connection listener failed", e)
                    }
                }
            }
        }
