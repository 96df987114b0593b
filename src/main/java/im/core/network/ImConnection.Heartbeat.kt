/*
 * Keep-alive loop tied to a live connection. Each round pings with a 10-second timeout and sets
 * the session's ponged flag on success. A timeout or a disconnect ends the loop quietly. An API
 * rejection is ignored. Any other exception propagates out of run.
 */
package im.core.network

import im.core.model.ApiException
import im.core.protocol.AuthResp
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class /** 每 heartbeatInterval 秒发一次 PING；请求超时或断线即结束。 */
        Heartbeat internal constructor(private val auth: AuthResp,
                             private val connection: ImConnection,
                             private val active: Active) {
            suspend fun run(scope: CoroutineScope) {
                // Clamped to at least one second: 0 or a negative value gives 1000 ms, and 30
                // gives 30000 ms.
                val intervalMs = max(1, auth.heartbeatInterval) * 1000L
                while (scope.isActive) {
                    // The wait comes first, so the first PING goes out one full interval after
                    // start.
                    delay(intervalMs)
                    try {
                        connection.request("PING", null, 10000L, true)
                        active.ponged = true
                    } catch (e: RequestTimeoutException) {
                        return
                    } catch (e: DisconnectedException) {
                        return
                    } catch (e: ApiException) {
                        // 服务端拒绝但连接还在；继续心跳。
                    }
                }
            }
        }
