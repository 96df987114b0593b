/*
 * Ends an org member picker sheet, reading the pick result only after it has completed. A
 * completed selection holding at least one user or department is stored in `resolving`; anything
 * else dismisses. Variant 1 hands the same captures to orgMemberPickerSheetFinish instead.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.app.ui.container.OrgMemberPickRequest
import im.core.presentation.OrgSelection

/** Ends an org member pick: a non-empty selection goes to [resolving], otherwise [onDismiss] runs. */
class DriveCommonKtExternalSyntheticLambda0(
    val org: OrgMemberPickRequest,
    val onDismiss: () -> Unit,
    val resolving: MutableState<OrgSelection?>,
    val variant: Int,
) : () -> Unit {
    override fun invoke() {
        when (variant) {
            0 -> {
                // `takeIf { it.isCompleted }` guards `getCompleted()`, which throws on a result
                // that is still pending; a pending result yields null here and falls through to
                // dismissal.
                val sel = (org.result.takeIf { it.isCompleted })?.getCompleted()
                // A completed selection with empty users and empty depts counts as nothing picked,
                // so it dismisses rather than being stored.
                if (sel != null && (sel.users.isNotEmpty() || sel.depts.isNotEmpty())) resolving.value = sel
                else onDismiss()
            }
            else -> orgMemberPickerSheetFinish(org, onDismiss, resolving, null)
        }
    }
}
