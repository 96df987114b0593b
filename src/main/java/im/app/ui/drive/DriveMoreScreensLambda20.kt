/*
 * Runs as a click callback that removes one grant from the ACL held in state and then saves the
 * remaining grants through saveDriveAcl in the session scope, with the same ids, flag and progress
 * counter.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import im.app.AccountSession
import im.core.protocol.DriveAcl
import im.core.protocol.DriveGrant
import kotlinx.coroutines.launch

internal class DriveMoreScreensLambda20(
    private val state: MutableState<DriveAcl?>,
    private val grant: DriveGrant,
    private val session: AccountSession,
    private val flag: Boolean,
    private val id: Long,
    private val otherId: Long,
    private val progress: MutableIntState,
) : () -> Unit {
    /**
     * An entry is dropped only when both its subject type and subject id match, so every duplicate
     * for that subject goes as well. A null ACL gives an empty list, and that empty list is still
     * saved.
     */
    override fun invoke() {
        // The remaining grants are taken before the save coroutine starts.
        val grants = (state.value?.own ?: emptyList<DriveGrant>()).filterNot { value ->
            value.subjectType == grant.subjectType && value.subjectId == grant.subjectId
        }
        session.scope.launch {
            saveDriveAcl(flag, session, id, grants, otherId, progress)
        }
    }
}
