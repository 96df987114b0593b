/*
 * One-off liveness probe: sends PING with a 5-second timeout and sets the pong flag only when a
 * reply arrives.
 */
package im.core.network

import java.util.concurrent.CancellationException

class ProbeAction internal constructor(private val connection: ImConnection, private val active: Active) {
                suspend operator fun invoke() {
                    try {
                        connection.request("PING", null, 5000L, true)
                        active.ponged = true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // 请求失败：不标记 ponged。
                    }
                }
            }
