package im.app.ui.scan

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.orgadmin.AdminRunner
import im.app.ui.orgadmin.DeptSettingsUpdate
import im.core.model.OrgDeptPatch

// 把部门移到顶层（parentId = 0）。
private class WebLoginDeptMoveAction(
    private val admin: AdminRunner,
    private val session: AccountSession,
    private val deptId: Long,
    private val sheet: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        DeptSettingsUpdate(
            admin,
            session,
            deptId,
            sheet,
            OrgDeptPatch(parentId = 0L),
            "已移动",
        )
    }
}
