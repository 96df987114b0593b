/*
 * Merges a call returned by the server into the board flow.
 */
package im.app.call

import im.core.protocol.ServerCall

internal fun CallManager.applyRemoteHangup(call: ServerCall) {
    _board.value = _board.value.apply(call)
}
