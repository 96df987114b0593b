/*
 * Listener callback that passes the stored stop reason to onStopped.
 */
package im.core.network

import im.core.network.ImConnection.Listener

class EnterStoppedAction internal constructor(private val reason: StopReason) {
                suspend operator fun invoke(l: Listener) = l.onStopped(reason)
            }
