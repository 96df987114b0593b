/*
 * Renders a ChatFilesRow for one chat in Compose from the captured session, chat and user ids,
 * selection and expansion flags and select handler. invoke casts its first argument to
 * ComposerImpl, ignores the second and returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.me

import androidx.compose.runtime.Composer

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession
import kotlin.Unit

class StorageScreensLambda1 : Function2<Any?, Any?, Any?> {

    /**
     * The trailing Int is accepted but never stored.
     */
    constructor(
        session: AccountSession,
        chatId: Long,
        userId: Long,
        selected: Boolean,
        expanded: Boolean,
        onSelect: Function0<Any?>,
        unused: Int
    ) {
        this.session = session
        this.chatId = chatId
        this.userId = userId
        this.selected = selected
        this.expanded = expanded
        this.onSelect = onSelect
    }

    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        // The changed flags always come from the fixed value 1, whatever the caller passes.
        val changed = updateChangedFlags(1)
        (::ChatFilesRow as (Any?, Any?, Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(session, chatId, userId, selected, expanded, onSelect, composer, changed)
        return Unit
    }

    private val session: AccountSession

    private val chatId: Long

    private val userId: Long

    private val selected: Boolean

    private val expanded: Boolean

    private val onSelect: Function0<Any?>
}
