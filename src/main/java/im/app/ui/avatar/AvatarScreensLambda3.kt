/*
 * Acts as a composable content lambda that forwards the same captured viewer arguments to one of
 * three screens, chosen by `classId`. The screen receives the composer passed to `invoke` together
 * with freshly computed changed flags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.avatar

import im.app.ui.chat.SingleImageViewerScreen
import im.app.ui.chat.SingleVideoViewerScreen

import androidx.compose.runtime.updateChangedFlags

import androidx.compose.runtime.Composer

import im.app.AccountSession
import im.app.ImApplication

internal class AvatarScreensLambda3(
    private val application: ImApplication,
    private val session: AccountSession,
    private val url: kotlin.String,
    private val onBack: () -> kotlin.Unit,
    private val onEvent1: (Any?) -> kotlin.Unit,
    private val onEvent2: (Any?) -> kotlin.Unit,
    private val onEvent3: (Any?) -> kotlin.Unit,
    unused: kotlin.Int,
    private val classId: kotlin.Int,
) : (androidx.compose.runtime.ComposerImpl, kotlin.Int) -> kotlin.Unit {
    override fun invoke(p1: androidx.compose.runtime.ComposerImpl, p2: kotlin.Int) {
        // The changed flags are always derived from the constant 1, so the `p2` value passed in
        // never reaches the screens.
        val changed =
            androidx.compose.runtime.updateChangedFlags(1)
        // Case 0 opens `AvatarViewerScreen`, case 1 opens `SingleVideoViewerScreen`, and every
        // other value opens `SingleImageViewerScreen`. All three take an identical argument order,
        // so each captured field feeds the same parameter position in every screen.
        when (classId) {
            0 -> (::AvatarViewerScreen as (Any?, Any?, Any?, Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                application,
                session,
                url,
                onBack,
                onEvent1,
                onEvent2,
                onEvent3,
                p1,
                changed,
            )

            1 -> (::SingleVideoViewerScreen as (Any?, Any?, Any?, Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                application,
                session,
                url,
                onBack,
                onEvent1,
                onEvent2,
                onEvent3,
                p1,
                changed,
            )

            else -> (::SingleImageViewerScreen as (Any?, Any?, Any?, Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                application,
                session,
                url,
                onBack,
                onEvent1,
                onEvent2,
                onEvent3,
                p1,
                changed,
            )
        }
    }
}
