/*
 * Bundles the account session, the pick request, the candidate users and the pick/dismiss
 * callbacks, then forwards them to `OrgMemberPickerSheet` when invoked. `onPick` receives the
 * resulting `OrgSelection` and `onDismiss` closes the sheet.
 */
package im.app.ui.container

import androidx.compose.runtime.Composable
import im.app.AccountSession
import im.core.model.User
import im.core.presentation.OrgSelection

/**
 * 重组时用相同参数再次调用 OrgMemberPickerSheet;classId 区分不同调用处,各分支行为相同。
 */
internal class OrgMemberPickerSheetLambda(
    private val session: AccountSession,
    private val request: OrgMemberPickRequest,
    private val list: List<User>,
    private val flag: Boolean,
    private val onPick: (OrgSelection) -> Unit,
    private val onDismiss: () -> Unit,
    private val classId: Int,
)  {
    @Composable operator fun invoke() {
        // Any classId, including values other than 0 and 1, ends in the same call. Editing one
        // branch changes only the callers that pass that id, for example 1.
        when (classId) {
            0 -> OrgMemberPickerSheet(
                session = session,
                request = request,
                list = list,
                flag = flag,
                onPick = onPick,
                onDismiss = onDismiss,
            )

            1 -> OrgMemberPickerSheet(
                session = session,
                request = request,
                list = list,
                flag = flag,
                onPick = onPick,
                onDismiss = onDismiss,
            )

            else -> OrgMemberPickerSheet(
                session = session,
                request = request,
                list = list,
                flag = flag,
                onPick = onPick,
                onDismiss = onDismiss,
            )
        }
    }
}
