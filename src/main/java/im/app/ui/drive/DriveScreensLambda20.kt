/*
 * Re-runs, for a Compose restart, one of the screens that need an account session, a numeric id
 * and a back callback. The id is passed through unchanged to whichever screen the branch calls.
 * The classId fixed at construction picks the screen, and every branch forwards the composer and
 * updateChangedFlags(1).
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.drive

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl

import im.app.AccountSession
import im.app.ui.group.GroupNoticeScreen
import im.app.ui.orgadmin.AdminRoleScreen
import im.app.ui.orgadmin.DeptSettingsScreen


/** Restart block that recomposes the id-scoped screen picked by [classId]. */
internal class DriveScreensLambda20(
    val session: AccountSession,
    val id: Long,
    val onBack: () -> Unit,
    changed: Int,
    val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
  public override fun invoke(composer: ComposerImpl, force: Int) {
    when (classId) {
      // Branches 0 and 5 both render DriveFolderScreen with identical arguments.
      0 -> {
        (::DriveFolderScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(session, id, onBack, composer, updateChangedFlags(1))
        return
      }
      1 -> {
        (::DriveTrashScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(session, id, onBack, composer, updateChangedFlags(1))
        return
      }
      2 -> {
        (::DriveVersionsScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(session, id, onBack, composer, updateChangedFlags(1))
        return
      }
      3 -> {
        (::DrivePickFilesScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(session, id, onBack, composer,
            updateChangedFlags(1))
        return
      }
      4 -> {
        (::DriveChangesScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(session, id, onBack, composer,
            updateChangedFlags(1))
        return
      }
      5 -> {
        (::DriveFolderScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(session, id, onBack, composer, updateChangedFlags(1))
        return
      }
      6 -> {
        (::GroupNoticeScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(session, id, onBack, composer,
            updateChangedFlags(1))
        return
      }
      7 -> {
        (::DeptSettingsScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(session, id, onBack, composer,
            updateChangedFlags(1))
        return
      }
      else -> {
        // Every classId other than 0–7 renders AdminRoleScreen, so a value such as 8 or -1 lands
        // here.
        (::AdminRoleScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(session, id, onBack, composer,
            updateChangedFlags(1))
        return
      }
    }
  }
}
