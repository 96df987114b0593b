/*
 * Couples the permission list with a Unit deferred, so awaiting it reports completion, not which
 * permissions were granted.
 */
package im.app.ui.container

import kotlinx.coroutines.CompletableDeferred

/**
 * A pending runtime-permission request: the [permissions] to request and the [result] that is
 * completed with the outcome.
 */
internal class PermissionAsk(val permissions: List<String>) {
    val result = CompletableDeferred<Unit>()
}
