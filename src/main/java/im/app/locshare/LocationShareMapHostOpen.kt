/*
 * Opens the map when an open request is pending, clearing the service's pending request.
 */
package im.app.locshare

import androidx.compose.runtime.State

internal fun mapHostOpen(manager: LocationShareManager, openMapReq: State<Long?>) {
    // A null request ends the call here without touching the service state.
    openMapReq.value ?: return
    LocationShareService.pendingOpenMap.value = null
    manager.openMap()
}
