/*
 * Couples the permission list with a deferred that is completed with each permission's answer
 * (true when granted); an empty map leaves the answer to the system state.
 */
package im.app.ui.container

import kotlinx.coroutines.CompletableDeferred

/**
 * A pending runtime-permission request: the [permissions] to request and the [result] that is
 * completed with the outcome.
 */
class PermissionAsk(val permissions: List<String>) {
    val result = CompletableDeferred<Map<String, Boolean>>()
}
