package im.app.ui.scan

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.orgadmin.AdminRunner
import im.core.model.OrgDeptPatch

// 把部门移到顶层（parentId = 0）。
private class WebLoginDeptMoveAction(
    private val admin: AdminRunner,
    private val session: AccountSession,
    private val deptId: Long,
    private val sheet: MutableState<DeptPickSheetState?>,
) : () -> Unit {
    override fun invoke() {
        deptSettingsScreenUpdate(
            admin,
            session,
            deptId,
            sheet,
            patch = OrgDeptPatch(parentId = 0L),
            okToast = "已移动",
        )
    }
}
