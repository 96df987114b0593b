/*
 * Runs as a click callback that launches a coroutine in the session scope, restoring the version
 * (driveRestoreVersion) when classId is 0 and deleting it (driveDeleteVersion) otherwise, with the
 * same item, version and int state.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableIntState
import im.app.AccountSession
import im.core.protocol.DriveVersion
import kotlinx.coroutines.launch

internal class DriveMoreScreensLambda14(
    private val session: AccountSession,
    private val itemId: Long,
    private val version: DriveVersion,
    private val state: MutableIntState,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            // invoke returns once the coroutine is launched, and the action finishes later.
            0 -> session.scope.launch { driveRestoreVersion(session, itemId, version, state) }
            else -> session.scope.launch { driveDeleteVersion(session, itemId, version, state) }
        }
    }
}
