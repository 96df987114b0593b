/*
 * State for one live connection: the transport session, its connect time, volatile kick and pong
 * flags, and the in-flight requests keyed by sequence number.
 */
package im.core.network

import im.core.protocol.Packet
import im.data.network.OkHttpTransport.OkHttpSession
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred

    internal class Active(val session: OkHttpSession, val connectedAt: Long) {
        @Volatile var kicked = false
        @Volatile var ponged = false
        /**
         * Starts at 2 and is atomic, so concurrent callers can draw from it without locking.
         */
        val nextSeq = AtomicLong(2L)
        val pending = ConcurrentHashMap<Long, CompletableDeferred<Packet>>()
    }
