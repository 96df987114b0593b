@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Restart body for EmojiPanel: when Compose restarts this scope, it calls EmojiPanel again with
 * all the arguments captured at construction.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.Dp

class ChatInputBarLambda11(val width: Dp, val tab: EmojiTab, val onSelect: Function1<EmojiTab, Unit>, val model: ChatViewModel, val enabled: Boolean, val lambda: ChatInputBarLambda39, val onClose: Function1<String, Unit>, val onDismiss: Function0<Unit>, val changed: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The lowest bit is OR-ed into the captured changed flags, which makes Compose treat this
        // call as forced; the incoming p2 is not read.
        (::EmojiPanel as (Dp, EmojiTab, (EmojiTab) -> Unit, ChatViewModel, Boolean, ChatInputBarLambda39, (String) -> Unit, () -> Unit, Composer, Int) -> Unit)(width, tab, onSelect, model, enabled, lambda, onClose, onDismiss, p1, updateChangedFlags(changed or 1))
    }
}
