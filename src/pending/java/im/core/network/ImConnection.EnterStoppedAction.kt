/*
 * Listener callback that passes the stored stop reason to onStopped.
 */
package im.core.network

class EnterStoppedAction internal constructor(private val reason: StopReason) {
                suspend operator fun invoke(l: Listener) = l.onStopped(reason)
            }
