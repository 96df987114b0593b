/*
 * Runs one of five composables that take an AccountSession, chosen by classId. Several ids share a
 * target: 0 and 1, 2 and 5, 3 and 4, 6 and 7, and 8 along with every other value. All branches
 * receive the ComposerImpl from the first argument and one shared changed value.
 */
package im.app.call

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.sqlite.MeetingFloatInApp
import im.app.AccountSession
import im.app.locshare.LocationShareMapHost
import im.app.locshare.MapPage
import im.app.ui.drive.DriveHomeScreen
import kotlin.jvm.functions.Function2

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
        val changed = AnchoredGroupPath.updateChangedFlags(1)
        return when (classId) {
            0 -> CallFloatInApp(session, composer, changed)
            1 -> CallFloatInApp(session, composer, changed)
            2 -> MapPage(session, composer, changed)
            3 -> LocationShareMapHost(session, composer, changed)
            4 -> LocationShareMapHost(session, composer, changed)
            5 -> MapPage(session, composer, changed)
            6 -> MeetingFloatInApp(session, composer, changed)
            7 -> MeetingFloatInApp(session, composer, changed)
            8 -> DriveHomeScreen(session, composer, changed)
            else -> DriveHomeScreen(session, composer, changed)
        }
    }
}
