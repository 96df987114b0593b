/*
 * Opens the map when an open request is pending, clearing the service's pending request.
 */
package im.app.locshare

import androidx.compose.runtime.MutableState

private fun mapHostOpen(manager: LocationShareManager, openMapReq: MutableState<Long?>) {
    // A null request ends the call here without touching the service state.
    openMapReq.value ?: return
    LocationShareService.pendingOpenMap.value = null
    manager.openMap()
}
