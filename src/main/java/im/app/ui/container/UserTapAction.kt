/*
 * Wraps one member and the picker's shared state into a click callback with no arguments that
 * forwards everything to tapUser.
 */
package im.app.ui.container

import androidx.compose.runtime.MutableState
import im.app.ui.components.ImBottomSheetScope
import im.core.jsapi.OrgMemberChoice
import im.core.model.User
import im.core.presentation.OrgSelection

/** 点击成员 tap handler —— 委托到顶层 [tapUser]。 */
internal class UserTapAction(
    val user: User,
    val options: OrgMemberChoice.Options,
    val sheet: ImBottomSheetScope,
    val request: OrgMemberPickRequest,
    val dismiss: () -> Unit,
    val doneState: MutableState<Boolean>,
    val selectionState: MutableState<OrgSelection>,
    ) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by position, so this order must match tapUser's parameter list.
        tapUser(
            options, sheet, request, dismiss, doneState,
            selectionState, user,
        )
    }
}
