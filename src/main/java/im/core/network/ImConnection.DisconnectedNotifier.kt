package im.core.network

import im.core.network.ImConnection.Listener

/**
 * Listener callback that calls onDisconnected. It holds no data.
 */
class DisconnectedNotifier internal constructor() {
                suspend operator fun invoke(l: Listener) = l.onDisconnected()
            }
