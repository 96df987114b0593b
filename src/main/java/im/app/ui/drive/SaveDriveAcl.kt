/*
 * Writes an edited list, either as space members or as a node's ACL. On success it bumps reload so
 * that readers of it can refetch.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableIntState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.protocol.DriveGrant
import im.data.network.DriveGrantItem
import java.util.concurrent.CancellationException

internal suspend fun saveDriveAcl(
    members: Boolean,
    account: AccountSession,
    spaceId: Long,
    list: List<DriveGrant>,
    nodeId: Long,
    reload: MutableIntState
) {
    val drive = account.drive
	    try {
	        val items = list.map { DriveGrantItem(it.subjectType, it.role, it.subjectId) }
	        if (members) drive.api.putMembers(spaceId, items, newReqId())
	        else drive.api.putAcl(nodeId, newReqId(), items)
	        // This is reached only after the put succeeds, so a failed save triggers no reload.
	        reload.intValue++
	    } catch (error: CancellationException) {
	        throw error
	    } catch (error: Exception) {
	        // A member save failing with ApiException code 1000 shows a toast instead of the
	        // generic failure report.
	        if (error is ApiException && error.code == 1000 && members) Toasts.show("至少要有一个管理者") else driveFail(error, "save acl")
	    }
	}
