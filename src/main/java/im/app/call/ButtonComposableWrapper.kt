/*
 * Restarts one of several composables, chosen by classId, whose only captured value is action, so
 * one class covers many such restart callbacks.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import im.app.ui.assistant.RemoveButton
import im.app.meeting.BarIcon
import im.app.ui.chat.HistoryRetryPill
import im.app.ui.chat.LocatingBar
import im.app.ui.me.feedback.AddTile
import im.app.ui.media.CameraCell
import im.app.ui.group.GroupQrRow
import im.app.PrivacyConsentScreen
import im.app.ui.me.AppearanceScreen
import im.app.ui.me.FontSizeScreen
import im.app.ui.report.AddTile as ReportAddTile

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
            0 -> (::MinimizeButton as (() -> Unit, Composer, Int) -> Unit)(action, composer, updateChangedFlags(1))
            // BarIcon gets 49, and CameraCell below gets 7, instead of the 1 used elsewhere.
            1 -> (::BarIcon as (() -> Unit, Composer, Int) -> Unit)(action, composer, updateChangedFlags(49))
            2 -> (::HistoryRetryPill as (() -> Unit, Composer, Int) -> Unit)(action, composer, updateChangedFlags(1))
            3 -> (::LocatingBar as (() -> Unit, Composer, Int) -> Unit)(action, composer, updateChangedFlags(1))
            4 -> (::RemoveButton as (() -> Unit, Modifier, Composer, Int) -> Unit)(action, Modifier, composer, updateChangedFlags(1))
            5 -> (::GroupQrRow as (() -> Unit, Composer, Int) -> Unit)(action, composer, updateChangedFlags(1))
            6 -> (::PrivacyConsentScreen as (() -> Unit, Composer, Int) -> Unit)(action, composer, updateChangedFlags(1))
            // Same call as classId 6.
            7 -> (::PrivacyConsentScreen as (() -> Unit, Composer, Int) -> Unit)(action, composer, updateChangedFlags(1))
            8 -> (::AppearanceScreen as (() -> Unit, Composer, Int) -> Unit)(action, composer, updateChangedFlags(1))
            9 -> (::FontSizeScreen as (() -> Unit, Composer, Int) -> Unit)(action, composer, updateChangedFlags(1))
            // The else branch calls im.app.ui.report.AddTile (imported as ReportAddTile) because the
            // plain AddTile here resolves to the imported feedback version; any classId outside 0 to
            // 11 reaches it.
            10 -> (::AddTile as (() -> Unit, Composer, Int) -> Unit)(action, composer, updateChangedFlags(1))
            11 -> (::CameraCell as (() -> Unit, Composer, Int) -> Unit)(action, composer, updateChangedFlags(7))
            else -> (::ReportAddTile as (() -> Unit, Composer, Int) -> Unit)(action, composer, updateChangedFlags(1))
        }
    }
}
