/*
 * Re-runs, for a Compose restart, one of several screens that each take the account session and
 * back callback. The composer given to invoke is forwarded as-is to that screen. The classId fixed
 * at construction picks the screen, and every value outside 0–9 falls to JoinInvitesScreen.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.drive

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl

import im.app.AccountSession
import im.app.ui.chat.QuickPhrasesScreen
import im.app.ui.friends.MyQrScreen
import im.app.ui.me.AccountTagsScreen
import im.app.ui.me.ImIdScreen
import im.app.ui.me.NotificationSettingsScreen
import im.app.ui.me.WorkStatusScreen
import im.app.ui.orgadmin.JoinInvitesScreen
import im.core.sync.FileHash


import okhttp3.RequestBody

/** Restart block that recomposes the session/back-handler screen picked by [classId]. */
internal class DriveScreensLambda19(
    val session: AccountSession,
    val onBack: () -> Unit,
    changed: Int,
    val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
  public override fun invoke(composer: ComposerImpl, force: Int) {
    // Each branch calls exactly one screen and returns, so one instance always redraws the same
    // screen. Branches 7 and 8 both render MeetingSettingsSheet.
    when (classId) {
      0 -> {
        (::DriveTransfersScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(session, onBack, composer, updateChangedFlags(1))
        return
      }
      1 -> {
        (::QuickPhrasesScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(session, onBack, composer, updateChangedFlags(1))
        return
      }
      2 -> {
        (::MyQrScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(session, onBack, composer, updateChangedFlags(1))
        return
      }
      3 -> {
        (::AccountTagsScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(session, onBack, composer, updateChangedFlags(1))
        return
      }
      4 -> {
        (::ImIdScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(session, onBack, composer, updateChangedFlags(1))
        return
      }
      5 -> {
        (::NotificationSettingsScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(session, onBack, composer, updateChangedFlags(1))
        return
      }
      6 -> {
        (::WorkStatusScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(session, onBack, composer, updateChangedFlags(1))
        return
      }
      7 -> {
        // Branches 7 through 9 pass 49 to updateChangedFlags, while every other branch passes 1.
        RequestBody.MeetingSettingsSheet(session, onBack, composer,
            updateChangedFlags(49))
        return
      }
      8 -> {
        RequestBody.MeetingSettingsSheet(session, onBack, composer,
            updateChangedFlags(49))
        return
      }
      9 -> {
        FileHash.MeetingShareFlow(session, onBack, composer,
            updateChangedFlags(49))
        return
      }
      else -> {
        // Any classId other than 0–9, negative values included, ends here.
        (::JoinInvitesScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(session, onBack, composer,
            updateChangedFlags(1))
        return
      }
    }
  }
}
