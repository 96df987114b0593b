/*
 * Runs one of five composables that take an AccountSession, chosen by classId. Several ids share a
 * target: 0 and 1, 2 and 5, 3 and 4, 6 and 7, and 8 along with every other value. All branches
 * receive the ComposerImpl from the first argument and one shared changed value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession
import im.app.locshare.LocationShareMapHost
import im.app.locshare.MapPage
import im.app.meeting.MeetingFloatInApp
import im.app.ui.drive.DriveHomeScreen

// Re-runs the selected session-bound composable on recomposition.
class SessionComposeHost(
    private val session: AccountSession,
    i: Int,
    private val classId: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        p2 as Int
        // This is computed once before the branch because every target receives the same
        // updateChangedFlags(1) result.
        val changed = updateChangedFlags(1)
        return when (classId) {
            0 -> (::CallFloatInApp as (AccountSession, Composer, Int) -> Unit)(session, composer, changed)
            1 -> (::CallFloatInApp as (AccountSession, Composer, Int) -> Unit)(session, composer, changed)
            2 -> (::MapPage as (AccountSession, Composer, Int) -> Unit)(session, composer, changed)
            3 -> (::LocationShareMapHost as (AccountSession, Composer, Int) -> Unit)(session, composer, changed)
            4 -> (::LocationShareMapHost as (AccountSession, Composer, Int) -> Unit)(session, composer, changed)
            5 -> (::MapPage as (AccountSession, Composer, Int) -> Unit)(session, composer, changed)
            6 -> (::MeetingFloatInApp as (AccountSession, Composer, Int) -> Unit)(session, composer, changed)
            7 -> (::MeetingFloatInApp as (AccountSession, Composer, Int) -> Unit)(session, composer, changed)
            8 -> (::DriveHomeScreen as (AccountSession, Composer, Int) -> Unit)(session, composer, changed)
            else -> (::DriveHomeScreen as (AccountSession, Composer, Int) -> Unit)(session, composer, changed)
        }
    }
}
