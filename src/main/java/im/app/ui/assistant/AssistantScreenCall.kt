/*
 * Adapts the AssistantScreen composable to a two-argument function taking a composer and change
 * flags. Each time it is invoked, it calls the screen again with the captured application,
 * session, session ids, navigation, open callback and close callback.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession
import im.app.ImApplication

class AssistantScreenCall(private val application: ImApplication, private val session: AccountSession, private val sessionId: Long, private val openSession: Long, private val onOpen: () -> Unit, private val nav: AssistantPageNav, private val onClose: () -> Unit) : (Any?, Any?) -> Any {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        val changed = p2 as Int
        (::AssistantScreen as (ImApplication, AccountSession, Long, Long, () -> Unit, AssistantPageNav, () -> Unit, Composer, Int) -> Unit)(
            application, session, sessionId, openSession, onOpen, nav, onClose, composer, updateChangedFlags(1),
        )
        return Unit
    }
}
