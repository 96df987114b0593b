/*
 * Restarts one of several composables, chosen by classId, whose only captured value is action, so
 * one class covers many such restart callbacks.
 */
package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import coil3.util.RemoveButton
import im.app.meeting.BarIcon
import im.app.ui.chat.HistoryRetryPill
import im.app.ui.chat.LocatingBar
import im.app.ui.me.feedback.AddTile
import im.app.ui.media.CameraCell
import im.app.ui.group.GroupQrRow
import im.app.PrivacyConsentScreen
import kotlin.time.AppearanceScreen
import okhttp3.RequestBody

class ButtonComposableWrapper(
    private val action: () -> Unit,
    unused: Int,
    /** Selects which composable this wrapper restarts. */
    private val classId: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The incoming changed value is never read; each branch passes a constant to
        // updateChangedFlags.
        when (classId) {
            0 -> MinimizeButton(action, composer, updateChangedFlags(1))
            // BarIcon gets 49, and CameraCell below gets 7, instead of the 1 used elsewhere.
            1 -> BarIcon(action, composer, updateChangedFlags(49))
            2 -> HistoryRetryPill(action, composer, updateChangedFlags(1))
            3 -> LocatingBar(action, composer, updateChangedFlags(1))
            4 -> RemoveButton(action, composer, updateChangedFlags(1))
            5 -> GroupQrRow(action, composer, updateChangedFlags(1))
            6 -> PrivacyConsentScreen(action, composer, updateChangedFlags(1))
            // Same call as classId 6.
            7 -> PrivacyConsentScreen(action, composer, updateChangedFlags(1))
            8 -> AppearanceScreen(action, composer, updateChangedFlags(1))
            9 -> RequestBody.FontSizeScreen(action, composer, updateChangedFlags(1))
            // The else branch names im.app.ui.report.AddTile in full because the plain AddTile
            // here resolves to the imported feedback version; any classId outside 0 to 11 reaches
            // it.
            10 -> AddTile(action, composer, updateChangedFlags(1))
            11 -> CameraCell(action, composer, updateChangedFlags(7))
            else -> im.app.ui.report.AddTile(action, composer, updateChangedFlags(1))
        }
    }
}
