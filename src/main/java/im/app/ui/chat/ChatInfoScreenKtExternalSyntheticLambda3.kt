@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Renders one of three full screens for a given id and session when the composer invokes it.
 * classId is fixed at construction and picks SingleChatInfoScreen for 0, AssistantMemoryScreen for
 * 1 and FeedbackDetailScreen for any other value. Every screen gets the same captured arguments in
 * the same order, so the class only routes the call and keeps no state of its own.
 */
package im.app.ui.chat

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Composer
import im.app.AccountSession
import im.app.ui.assistant.AssistantMemoryScreen
import im.app.ui.me.feedback.FeedbackDetailScreen

// Composable content for several screens that share the same captured arguments; classId picks the screen.
class ChatInfoScreenKtExternalSyntheticLambda3 : Function2<Any?, Any?, Any?> {
    /**
     * 0 and 1 each pick a specific screen; every other value falls through to
     * FeedbackDetailScreen.
     */
    val classId: Int
    val session: AccountSession
    val id: Long
    val onBack: Function0<Unit>
    val onOpen: Function0<Unit>
    val onSelect: Function1<Any?, Unit>

    // changed: the caller's Compose change flags, not used here
    constructor(
        session: AccountSession,
        id: Long,
        onBack: Function0<Unit>,
        onOpen: Function0<Unit>,
        onSelect: Function1<Any?, Unit>,
        changed: Int,
        classId: Int,
    ) {
        this.classId = classId
        this.session = session
        this.id = id
        this.onBack = onBack
        this.onOpen = onOpen
        this.onSelect = onSelect
    }

    /**
     * Always builds the classId 0 variant. onSelect comes before onOpen here, the reverse of the
     * first constructor, so callers must pass them in this order.
     */
    constructor(
        session: AccountSession,
        id: Long,
        onBack: Function0<Unit>,
        onSelect: Function1<Any?, Unit>,
        onOpen: Function0<Unit>,
        changed: Int,
    ) {
        this.classId = 0
        this.session = session
        this.id = id
        this.onBack = onBack
        this.onSelect = onSelect
        this.onOpen = onOpen
    }

    override fun invoke(composer: Any?, changed: Any?): Any? {
        when (classId) {
            0 -> {
                val impl = composer as ComposerImpl
                // The changed argument of invoke is never read; each screen is always given
                // updateChangedFlags(1).
                val updateChangedFlags = updateChangedFlags(1)
                (::SingleChatInfoScreen as (AccountSession, Long, () -> Unit, () -> Unit, (Any?) -> Unit, Composer, Int) -> Unit)(session, id, onBack, onOpen, onSelect, impl, updateChangedFlags)
                return Unit
            }
            1 -> {
                val impl = composer as ComposerImpl
                val updateChangedFlags = updateChangedFlags(1)
                (::AssistantMemoryScreen as (AccountSession, Long, () -> Unit, () -> Unit, (Long?) -> Unit, Composer, Int) -> Unit)(session, id, onBack, onOpen, onSelect, impl, updateChangedFlags)
                return Unit
            }
            else -> {
                val impl = composer as ComposerImpl
                val updateChangedFlags = updateChangedFlags(1)
                // The feedback screen takes only the session, the id and onBack.
                (::FeedbackDetailScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(session, id, onBack, impl, updateChangedFlags)
                return Unit
            }
        }
    }
}
