/*
 * The parent-department pick of the org-admin department page: the page keeps it in its pick state
 * and shows it as its department picker, which moves the department under the one chosen.
 */
package im.app.ui.theme

import im.app.ui.orgadmin.OrgPickFlow
import im.core.presentation.OrgManageScope

fun Im.parentPick(scope: OrgManageScope, deptId: Long, parentId: Long, onPick: (Long) -> Unit): OrgPickFlow = OrgPickFlow.MoveDept(deptId)
