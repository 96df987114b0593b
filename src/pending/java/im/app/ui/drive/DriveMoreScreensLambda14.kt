/*
 * Runs as a click callback that launches a coroutine in the session scope, running
 * driveVersionsAction1 when classId is 0 and driveVersionsAction2 otherwise, with the same item,
 * version and int state.
 */
package im.app.ui.drive

import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import im.app.AccountSession
import im.core.protocol.DriveVersion
import kotlinx.coroutines.launch

internal class DriveMoreScreensLambda14(
    private val session: AccountSession,
    private val itemId: Long,
    private val version: DriveVersion,
    private val state: ParcelableSnapshotMutableIntState,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            // invoke returns once the coroutine is launched, and the action finishes later.
            0 -> session.scope.launch { driveVersionsAction1(session = session, itemId = itemId, version = version, state = state) }
            else -> session.scope.launch { driveVersionsAction2(session = session, itemId = itemId, version = version, state = state) }
        }
    }
}
