/*
 * Loads access data into Compose state: either a space's member list or one node's individual
 * grants, plus whether the user may manage them. In node mode it also sets allMembers from the
 * kind of the node's own space. Errors are reported, and cancellation is rethrown.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.presentation.DriveUi
import im.core.protocol.DriveAcl
import im.core.protocol.DriveGrants
import java.util.concurrent.CancellationException

internal suspend fun loadDriveAcl(
    members: Boolean,
    account: AccountSession,
    spaceId: Long,
    nodeId: Long,
    acl: MutableState<DriveAcl?>,
    canManage: MutableState<Boolean>,
    allMembers: MutableState<Pair<Int, String>?>
) {
    val drive = account.drive
	    try {
	        if (members) {
	            acl.value = DriveAcl(own = (drive.api.members(spaceId) as DriveGrants).items)
	            // A missing matching space yields null, which the == true check turns into false.
	            canManage.value = drive.api.spaces().getAll().firstOrNull {
	                it.spaceId == spaceId && it.kind != 1
	            }?.let { it.role == 5 && it.status == 1 } == true
	        } else {
	            acl.value = drive.api.acl(nodeId)
	            val node = drive.api.node(nodeId).node
	            canManage.value = node.role == 5
	            // Space kinds 4 and 5 grant their whole membership a default role.
	            allMembers.value = drive.api.spaces().getAll().firstOrNull {
	                // This matches on node.spaceId from the fetched node, not on the spaceId
	                // parameter.
	                it.spaceId == node.spaceId
	            }?.let {
	                when (it.kind) {
	                    4 -> 1 to DriveUi.spaceName(it.kind, it.name)
                    5 -> 3 to DriveUi.spaceName(it.kind, it.name)
                    else -> null
                }
            }
        }
    	    } catch (error: CancellationException) {
    	        throw error
    	    } catch (error: Exception) {
   	        driveFail(error, "acl")
   	        // Any ACL loaded earlier is kept. The empty fallback is used only when none exists
   	        // yet.
   	        acl.value = acl.value ?: DriveAcl()
   	    }
}
