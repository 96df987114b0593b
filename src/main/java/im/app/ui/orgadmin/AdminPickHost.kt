/*
 * Shows an admin page's member or department pick (an AdminPick) in the org member picker sheet:
 * the picked selection goes to the pick's onPicked, and dismissing calls onDismiss.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.Composable
import im.app.AccountSession
import im.app.ui.container.OrgMemberPickerSheet
import im.core.presentation.OrgSelection

@Suppress("UNCHECKED_CAST")
@Composable
fun AdminPickHost(session: AccountSession, pick: AdminPick, onDismiss: () -> Unit) {
    OrgMemberPickerSheet(session, pick.request, emptyList(), pick.deptsOnly, pick.onPicked as (OrgSelection) -> Unit, onDismiss)
}
