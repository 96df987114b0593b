/*
 * Composable content callback that renders a screen for the given account session with its three
 * callbacks: classId 0 or 1 shows MeetingScreen, and any other value shows
 * AppGraph.CalendarScreen.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.meeting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import im.app.AccountSession
import im.app.ui.calendar.CalendarScreen

class ComposeScreenLambda(
    private val session: AccountSession,
    private val onFirst: () -> Any?,
    private val onSecond: (Any?) -> Any?,
    private val onThird: (Any?) -> Any?,
    i: Int,
    private val classId: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(rawComposer: Composer, rawChanged: Int) {
        when (classId) {
            // The incoming changed value is not forwarded; every branch passes a new flag set from
            // updateChangedFlags.
            0 -> (::MeetingScreen as (AccountSession, () -> Unit, (Boolean) -> Unit, (Long) -> Unit, Composer, Int) -> Unit)(session, onFirst as () -> Unit, onSecond as (Boolean) -> Unit, onThird as (Long) -> Unit, rawComposer, updateChangedFlags(1))
            1 -> (::MeetingScreen as (AccountSession, () -> Unit, (Boolean) -> Unit, (Long) -> Unit, Composer, Int) -> Unit)(session, onFirst as () -> Unit, onSecond as (Boolean) -> Unit, onThird as (Long) -> Unit, rawComposer, updateChangedFlags(1))
            else -> (::CalendarScreen as (AccountSession, () -> Unit, (Long) -> Unit, (Long) -> Unit, Composer, Int) -> Unit)(session, onFirst as () -> Unit, onSecond as (Long) -> Unit, onThird as (Long) -> Unit, rawComposer, updateChangedFlags(1))
        }
    }
}
