/*
 * Members the account part's merged lambda classes call on other parts' classes, written from
 * their callers.
 */
package im.app.ui.me

import im.core.jsapi.OrgMemberChoice
import im.core.jsapi.UrlGuard

/** 只选人的选人参数：[preselected] 预选，[disabled] 里的人不可选，不选部门。 */
fun UrlGuard.userChoice(title: String, multiple: Boolean, max: Int, preselected: List<Long>, disabled: Set<Long>): OrgMemberChoice.Options =
    OrgMemberChoice.Options(title, multiple, max, false, 0, preselected, emptyList(), disabled, 0L)
