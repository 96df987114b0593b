/*
 * Reads the session channel until an AUTH_RESP packet arrives and returns that packet. Packets
 * with any other cmd are ignored. If a Closed event comes first, its code goes into the shared ref
 * and the result is null.
 */
package im.core.network

import im.core.protocol.Packet
import im.data.network.OkHttpTransport.OkHttpSession
import kotlin.jvm.internal.Ref

class AuthRespReader internal constructor(private val session: OkHttpSession,
                        private val closedDuringAuth: Ref.ObjectRef<Int?>,
                        private val connection: ImConnection) {
                suspend fun read(): Packet? {
                    for (event in session.channel) {
                        when (event) {
                            is TransportEvent.Closed -> {
                                // Only this path writes the ref, which separates a close with a
                                // code from the channel simply running out.
                                closedDuringAuth.element = event.code
                                return null
                            }
                            is TransportEvent.Message -> {
                                // Text that fails to decode is skipped, so it does not end the
                                // wait for AUTH_RESP.
                                val pkt = connection.decodeOrNull(event.text) ?: continue
                                if (pkt.cmd == "AUTH_RESP") return pkt
                            }
                            else -> throw NoWhenBranchMatchedException()
                        }
                    }
                    // The channel ended without a Closed event, so closedDuringAuth is left as it
                    // was.
                    return null
                }
            }
