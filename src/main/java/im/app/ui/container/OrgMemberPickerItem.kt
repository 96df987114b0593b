/*
 * Fills a lazy list with one department row per entry, reading the checked state from the shared
 * selection and the enabled state from deptEnabled. Each row's toggle action is a DeptToggleAction
 * remembered per entry and its options, and it is handed selection and done so it can change them.
 * Opening a row stores its entry in current.
 */
package im.app.ui.container

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import im.app.ui.components.ImBottomSheetScope
import im.core.jsapi.OrgMemberChoice
import im.core.presentation.OrgPick
import im.core.presentation.OrgSelection

/**
 * One [DeptNavRow] per department entry: the row toggles the department in the selection and
 * opening it makes the entry the current department.
 */
internal fun LazyListScope.orgMemberPickerItems(
    items: List<OrgPick.DeptEntry>, deptEnabled: (Long) -> Boolean,
    deptCheckable: Boolean, deptsOnly: Boolean,
    options: OrgMemberChoice.Options, sheet: ImBottomSheetScope,
    request: OrgMemberPickRequest, dismiss: () -> Unit,
    selection: MutableState<OrgSelection>, done: MutableState<Boolean>,
    current: MutableState<OrgPick.DeptEntry?>
) {
    items(items) { entry ->
        val checked = selection.value.hasDept(entry.dept.deptId)
        val enabled = deptEnabled(entry.dept.deptId)
        DeptNavRow(
            entry, deptCheckable, checked,
            onSelect = remember(deptEnabled, deptsOnly, options, sheet, request, dismiss, entry) {
                DeptToggleAction(
                    entry, deptEnabled, deptsOnly, options, sheet, request, dismiss, done, selection
                )
            },
            onEnter = remember(entry) { { current.value = entry } }, enabled = enabled
        )
    }
}
