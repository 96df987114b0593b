/*
 * Holds which screen to show plus the values it forwards, and when composed calls
 * Im.LeftMembersScreen for classId 0 or Im.AdminsScreen for any other id.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.Composable
import im.app.AccountSession

internal class OrgAdminScreensLambda12(
  private val classId: Int,
  private val session: AccountSession,
  private val onBack: () -> Unit,
  private val nav: OrgAdminNav
) {
  @Composable
  operator fun invoke() {
    when (this.classId) {
            0 -> LeftMembersScreen(
            session,
            onBack,
            nav,
        )
            else -> AdminsScreen(
        session,
        onBack,
        nav,
    )
        }
  }
}
