/*
 * A coroutine body that ignores the scope it is given and runs the connection's runLoop.
 */
package im.core.network

import kotlinx.coroutines.CoroutineScope

class StartLoop internal constructor(private val connection: ImConnection) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(p1: CoroutineScope) {
            connection.runLoop()
        }
    }
