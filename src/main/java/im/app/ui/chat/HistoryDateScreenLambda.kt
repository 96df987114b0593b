@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Restart lambda for the history-by-date screen: when Compose recomposes that scope, it passes in
 * a composer, and the lambda calls HistoryDateScreen again with the application, session, day
 * millis and both callbacks it captured.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession
import im.app.ImApplication

internal class HistoryDateScreenLambda(private val application: ImApplication, private val session: AccountSession, private val dateMillis: Long, private val onBack: Function0<Unit>, private val onSelect: Function1<Any, Unit>, private val classId: Int) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p0: ComposerImpl, p1: Int) {
        when (classId) {
            0 -> {
                val composer = p0
                // Both classId branches make the same call; p1 is ignored and the flags passed on
                // are rebuilt from 1.
                (::HistoryDateScreen as (ImApplication, AccountSession, Long, () -> Unit, (Any) -> Unit, Composer, Int) -> Unit)(application, session, dateMillis, onBack, onSelect, composer, updateChangedFlags(1))
            }
            else -> {
                val composer = p0
                (::HistoryDateScreen as (ImApplication, AccountSession, Long, () -> Unit, (Any) -> Unit, Composer, Int) -> Unit)(application, session, dateMillis, onBack, onSelect, composer, updateChangedFlags(1))
            }
        }
    }
}
