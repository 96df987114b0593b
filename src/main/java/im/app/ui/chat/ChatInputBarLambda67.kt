@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Adapts a two-argument function call into a restart of ChatInputBar, passing the captured
 * arguments back unchanged; the first argument must be a ComposerImpl or the cast throws.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

// Restarts [ChatInputBar] with the captured arguments on recomposition.
@Suppress("NAME_SHADOWING")
internal class ChatInputBarLambda67(
    private val model: ChatViewModel, private val messageKey: Boolean, private val i: Long, private val messageKey2: Boolean,
    private val callback: Boolean, private val firstAction: () -> Unit, private val secondAction: () -> Unit, private val thirdAction: () -> Unit,
    private val changed: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composerImpl: Any?, arg: Any?): Any? {
            val composerImpl = composerImpl as ComposerImpl

    // The second invoke argument is never read, and the lowest bit of the captured flags is set
    // before updateChangedFlags passes them on.
    (::ChatInputBar as (ChatViewModel, Boolean, Long, Boolean, Boolean, () -> Unit, (() -> Unit)?, (() -> Unit)?, (() -> Unit)?, Composer, Int) -> Unit)(model, messageKey, i, messageKey2, callback, firstAction, secondAction, thirdAction, null, composerImpl, updateChangedFlags(changed or 1))
            return Unit
        }

}
