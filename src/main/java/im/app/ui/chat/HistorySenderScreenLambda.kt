@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Restart lambda for the sender history screen: on recomposition it calls HistorySenderScreen
 * again with the captured application, session, time range and callbacks.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession
import im.app.ImApplication

internal class HistorySenderScreenLambda(private val application: ImApplication, private val session: AccountSession, private val sinceMillis: Long, private val untilMillis: Long, private val onBack: Function0<Unit>, private val onSelect: Function1<Any, Unit>) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p0: ComposerImpl, p1: Int) {
        val composer = p0
        // The incoming p1 is ignored; the flags passed on are rebuilt from 1.
        (::HistorySenderScreen as (ImApplication, AccountSession, Long, Long, () -> Unit, (Any) -> Unit, Composer, Int) -> Unit)(application, session, sinceMillis, untilMillis, onBack, onSelect, composer, updateChangedFlags(1))
    }
}
