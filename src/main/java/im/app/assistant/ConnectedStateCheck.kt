/*
 * Returns true only when the connection state is the Connected case.
 */
package im.app.assistant

import im.core.network.ConnectionState

class ConnectedStateCheck {
    suspend operator fun invoke(state: ConnectionState): Boolean = state is ConnectionState.Connected

}
