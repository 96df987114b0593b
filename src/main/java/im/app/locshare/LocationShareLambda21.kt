/*
 * Click handlers for location sharing, calendar saving, drive trash deletion, drive file picking
 * and admin role submission. Each one sets a Compose state flag first so the UI updates at once,
 * then hands the work to a helper function, mostly inside a coroutine on the session scope.
 */
package im.app.locshare

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.app.AccountSession
import im.app.ui.calendar.cancelCalendarEvent
import im.app.ui.components.Toasts
import im.app.ui.orgadmin.AdminRunner
import im.core.model.OrgAdminRole
import im.core.presentation.AdminRoleForm
import im.core.protocol.DriveNode
import im.core.protocol.DriveResults
import im.app.ui.drive.driveTrashRun
import im.app.ui.drive.drivePickFilesSend
import im.app.ui.drive.newReqId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Clears the sensitivity value to zero before restarting the share, so the run starts from a reset
 * value.
 */
private class LocationShareLambda21(
    private val cid: Long,
    private val sens: MutableState<Long>,
    private val session: AccountSession,
    private val cur: MutableState<Long>,
    private val starter: LocationShareManager,
) : () -> Unit {

    override fun invoke() {
        sens.value = 0L
        rememberLocationShareStarterRun(session, cur, starter, sens, cid, true)
    }
}

private class CalendarEventSaveLambda(
    private val session: AccountSession,
    private val saving: MutableState<Boolean>,
    private val eventId: Long,
    private val firstState: MutableState<Any?>,
    private val secondState: MutableState<Any?>,
) : () -> Unit {

    override fun invoke() {
        saving.value = true
        // The saving flag is set before launching, so the UI shows progress during the suspend
        // cancel on the main dispatcher.
        session.scope.launch(Dispatchers.Main) {
            cancelCalendarEvent(session, eventId, saving, firstState as MutableState<Boolean>, secondState as MutableState<Boolean>)
        }
    }
}

private class DriveTrashDeleteLambda(
    private val confirm: MutableState<DriveNode?>,
    private val session: AccountSession,
    private val id: Long,
    private val node: DriveNode,
    private val refreshTick: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        // Clearing the confirmation node first dismisses the dialog before the deletion runs.
        confirm.value = null
        // The delete is wrapped as a suspend action so the shared trash runner can apply the
        // message and the refresh tick.
        val action: suspend () -> DriveResults = { session.drive.api.purge(id, newReqId(), listOf(node.nodeId)) }
        session.scope.launch {
            driveTrashRun(action, "已彻底删除", session, refreshTick)
        }
    }
}

private class DrivePickFilesLambda(
    private val session: AccountSession,
    private val busy: MutableState<Boolean>,
    private val picked: SnapshotStateList<DriveNode>,
    private val onDone: () -> Unit,
    private val folderId: Long,
) : () -> Unit {

    override fun invoke() {
        // The busy flag is raised before sending starts and is passed into drivePickFilesSend
        // along with the other state.
        busy.value = true
        session.scope.launch {
            drivePickFilesSend(session, picked, onDone, folderId, busy)
        }
    }
}

private class AdminRoleSubmitLambda(
    private val form: AdminRoleForm,
    private val runner: AdminRunner,
    private val session: AccountSession,
    private val id: Long,
    private val onDone: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        // 子管理员需校验权限与管理范围
        var error: String? = null
        // Only sub-admins are validated; other roles skip straight to saving.
        if (form.role == OrgAdminRole.SUB) {
            val perms = form.perms
            if (perms.isEmpty()) {
                error = "请至少选一项权限"
            } else {
                val deptIds = form.deptIds
                // An empty permission set is reported first, so the department-count limit applies
                // only when permissions exist; for example, 21 departments is rejected.
                if (deptIds.size > 20) {
                    error = "管理范围最多 20 个部门"
                } else if (deptIds.isEmpty() && perms != setOf("drive")) {
                    error = "请选择管理范围"
                }
            }
        }
        // Shows one toast for the first failed rule and skips the save.
        if (error != null) {
            Toasts.show(error)
        } else {
            runner.run(session, onDone) {
                session.orgAdmin.api.saveAdminRole(
                    id, form.role,
                    if (form.role == OrgAdminRole.SUB) form.deptIds else emptyList(),
                    if (form.role == OrgAdminRole.SUB) form.perms else emptyList(),
                )
            }
        }
    }
}
