package im.core.network

import im.core.network.ImConnection.Listener
import im.core.protocol.AuthResp

/**
 * Listener callback that hands the stored auth response to onConnected.
 */
class ConnectedNotifier internal constructor(private val auth: AuthResp) {
                suspend operator fun invoke(l: Listener) = l.onConnected(auth)
            }
