package im.app.ui.scan

import androidx.compose.runtime.MutableState
import im.app.ui.container.OrgMemberPickRequest
import im.app.ui.drive.orgMemberPickerSheetFinish
import im.core.model.User
import im.core.presentation.OrgSelection

// 选中单个成员：以该成员结束选择。
private class WebLoginPickAction(
    private val member: User,
    private val request: OrgMemberPickRequest,
    private val confirm: () -> Unit,
    private val deliver: MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        orgMemberPickerSheetFinish(request, confirm, deliver, OrgSelection(listOf(member)))
    }
}
