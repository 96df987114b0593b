/*
 * Suspends until the pending request's deferred is completed, then returns the reply packet.
 */
package im.core.network

import im.core.protocol.Packet
import kotlinx.coroutines.CompletableDeferred

class RequestAwaiter internal constructor(private val deferred: CompletableDeferred<Packet>) {
                // completeExceptionally / cancel 都会让这里以对应的异常抛出。
                suspend operator fun invoke(): Packet = deferred.await()
            }
