/*
 * Fills a lazy column for one picker level. Department rows come first, then member rows, with a
 * placeholder only when the level has neither. Department rows also receive the pick state, and
 * member rows receive the session. Both kinds share the selection and done states with the sheet
 * and the request.
 */
package im.app.ui.container

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.ImBottomSheetScope
import im.core.jsapi.OrgMemberChoice
import im.core.presentation.OrgPick
import im.core.presentation.OrgSelection

/** 当前层级的列表 lambda（部门行 + 成员行）。 */
internal class OrgPickLevelContent(
    val level: OrgPick.Level,
    val allowEmpty: Boolean,
    val deptEnabled: (Long) -> Boolean,
    val deptsOnly: Boolean,
    val options: OrgMemberChoice.Options,
    val sheet: ImBottomSheetScope,
    val request: OrgMemberPickRequest,
    val dismiss: () -> Unit,
    val selectionState: MutableState<OrgSelection>,
    val doneState: MutableState<Boolean>,
    val pickState: MutableState<OrgPick?>,
    val session: AccountSession,
    ) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            // A level with only departments or only members shows no placeholder, and allowEmpty
            // is handed to the placeholder item.
            if (level.depts.isEmpty() && level.members.isEmpty()) {
                item("empty") { emptyMemberItem(allowEmpty, 1) }
            }
            // Keys must stay unique across the whole list, including against the member ids below.
            items(level.depts.size, key = { level.depts[it].dept.deptId }) { index ->
                LevelDeptItem(
                    level.depts[index], deptEnabled, deptsOnly, allowEmpty, options, sheet,
                    request, dismiss, selectionState, doneState, pickState,
                )
            }
            items(level.members.size, key = { level.members[it].id }) { index ->
                LevelMemberItem(
                    level.members[index], options, session, sheet, request, dismiss,
                    selectionState, doneState,
                )
            }
        }
    }
}
