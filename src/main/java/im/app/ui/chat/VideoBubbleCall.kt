@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Builds the restart lambda that Compose keeps for VideoBubble, holding the message, layout flags,
 * image state, state flow and click handler, so the bubble can be redrawn later.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import im.app.ui.components.NetImageState
import im.core.model.Message
import kotlinx.coroutines.flow.StateFlow

// Restarts VideoBubble during recomposition with the captured arguments.
internal class VideoBubbleCall(private val message: Message, private val isCompact: Boolean, private val modifier: Modifier, private val state: NetImageState, private val isSending: Boolean, private val flow: StateFlow<*>, private val onClick: () -> Unit, private val changed: Int) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Passes the captured values in order with the lowest changed bit set; unlike the sheet call,
     * no defaults mask is passed.
     */
    override fun invoke(composer: ComposerImpl, flags: Int) { (::VideoBubble as (Message, Boolean, Modifier, NetImageState, Boolean, StateFlow<Map<Long, Float>>, () -> Unit, Composer, Int) -> Unit)(message, isCompact, modifier, state, isSending, flow as StateFlow<Map<Long, Float>>, onClick, composer, updateChangedFlags(changed or 1)) }
}
