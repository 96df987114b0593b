/*
 * Builds the department list for a lazy column: a placeholder when there are no entries, otherwise
 * one row per entry, keyed by department id. Each row's selected mark reads the shared selection
 * state. A tap forwards the picker's shared state and that department's id to tapDept.
 */
package im.app.ui.container

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import im.app.ui.components.ImBottomSheetScope
import im.core.jsapi.OrgMemberChoice
import im.core.presentation.OrgPick
import im.core.presentation.OrgSelection

/** 部门列表内容 lambda，点击委托到顶层 [tapDept]。 */
internal class DeptListContent(
    val items: List<OrgPick.DeptEntry>,
    val emptyText: String,
    val deptEnabled: (Long) -> Boolean,
    val pick: OrgPick,
    val deptsOnly: Boolean,
    val options: OrgMemberChoice.Options,
    val sheet: ImBottomSheetScope,
    val request: OrgMemberPickRequest,
    val dismiss: () -> Unit,
    val selectionState: MutableState<OrgSelection>,
    val doneState: MutableState<Boolean>,
    ) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            // The placeholder is added only for an empty list, and the items call below then adds
            // nothing.
            if (items.isEmpty()) item("empty") { FriendListItemLambda(emptyText, 2)(this) }
            // Keys are deptIds, so each id must appear once in items, because a lazy list rejects
            // duplicate keys.
            items(items.size, key = { items[it].dept.deptId }) { index ->
                val entry = items[index]
                DeptPickRow(
                    dept = entry,
                    selected = selectionState.value.hasDept(entry.dept.deptId),
                    onClick = { tapDept(
                        deptEnabled, deptsOnly, options, sheet, request, dismiss,
                        doneState, selectionState, entry.dept.deptId, entry.dept,
                    ) },
                    enabled = deptEnabled(entry.dept.deptId),
                    highlight = pick.index.pathName(entry.dept.deptId),
                )
            }
        }
    }
}
