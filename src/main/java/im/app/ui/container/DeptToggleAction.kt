/*
 * A department row's toggle: hands the picker's shared state and the row's department to tapDept.
 */
package im.app.ui.container

import androidx.compose.runtime.MutableState
import im.app.ui.components.ImBottomSheetScope
import im.core.jsapi.OrgMemberChoice
import im.core.presentation.OrgPick
import im.core.presentation.OrgSelection

/**
 * Acts as a no-argument callback that holds every value tapDept needs for one department row, so
 * the row can take this object in place of a lambda.
 */
internal class DeptToggleAction(
    val entry: OrgPick.DeptEntry,
    val deptEnabled: (Long) -> Boolean,
    val deptsOnly: Boolean,
    val options: OrgMemberChoice.Options,
    val sheet: ImBottomSheetScope,
    val request: OrgMemberPickRequest,
    val dismiss: () -> Unit,
    val doneState: MutableState<Boolean>,
    val selectionState: MutableState<OrgSelection>,
) : () -> Unit {
    override fun invoke() {
        // The id and the department passed last both come from entry, so they always refer to the
        // same department.
        tapDept(deptEnabled, deptsOnly, options, sheet, request, dismiss, doneState, selectionState, entry.dept.deptId, entry.dept)
    }
}
