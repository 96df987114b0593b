/*
 * Applies a pushed call update together with its sending device id.
 */
package im.app.call

import im.core.protocol.CallUpdatedPayload

internal fun CallManager.applyNotifiedUpdate(payload: CallUpdatedPayload) {
    apply(payload.call, payload.deviceId)
}
